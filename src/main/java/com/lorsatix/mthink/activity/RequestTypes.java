/*
 * Plain request-parameter holders. Each subclass fixes an integer type code through BaseRequest's
 * private constructor and carries a key, plus public fields for url, header, body, token, timeouts
 * and a secure flag that callers fill in directly.
 */
package com.lorsatix.mthink.activity;

import com.lorsatix.mthink.store.TTTalkContent;

/**
 * Ui talks request param types.
 */
public class RequestTypes extends PageFragment {

    /** Base intget param */
    public static abstract class BaseRequest {
        public String key;
        public String url;
        public String header;
        public String body;
        public int type;
        /**
         * All three timeouts start from TalkFragment.lastSelected as it stands when the request
         * object is created.
         */
        public int connectTimeout = TalkFragment.lastSelected;
        public int readTimeout = TalkFragment.lastSelected;
        public int writeTimeout = TalkFragment.lastSelected;
        public boolean secure = false;
        public String token;

        /**
         * Private Constructor.
         * 
         * @param type - the request type
         * @param key - the request key
         */
        private BaseRequest(int type, String key) {
            // Being private, this constructor can only be called by the nested subclasses, so the
            // type codes are the ones fixed in this class.
            this.type = type;
            this.key = key;
        }
    }

    /** Default Intget param */
    public static class DefaultRequest extends BaseRequest {

        /**
         * Uses type 0 unless the caller passes its own type to the second constructor.
         */
        public DefaultRequest(String key) {
            super(0, key);
        }

        public DefaultRequest(int type, String key) {
            super(type, key);
        }
    }

    /** Group info request param */
    public static class GroupRequest extends BaseRequest {

        public TTTalkContent.Group group;

        public GroupRequest(String key) {
            super(1, key);
        }
    }

    /** Group info request param */
    public static class GroupDetailRequest extends BaseRequest {

        public TTTalkContent.Group group;

        public GroupDetailRequest(String key) {
            super(2, key);
        }
    }

    /** Member profile param */
    public static class ProfileRequest extends BaseRequest {

        public ProfileRequest(String key) {
            // Type 6, the same code SectionRequest uses.
            super(6, key);
        }
    }

    /** Channel request param */
    public static class ChannelRequest extends BaseRequest {

        public TTTalkContent.Channel channel;

        public ChannelRequest(String key) {
            super(7, key);
        }
    }

    /** Fetch data request param */
    public static class FetchRequest extends BaseRequest {

        public FetchRequest(String key) {
            super(10, key);
        }
    }

    /** Delete data request param */
    public static class DeleteRequest extends BaseRequest {

        public DeleteRequest(String key) {
            super(11, key);
        }
    }

    /** Modify data request param */
    public static class ModifyRequest extends BaseRequest {

        public boolean enabled;
        public String name;
        public boolean required;
        public long targetId;
        public int limit;
        public int count;

        /**
         * Note the argument order: limit, count, then key. enabled starts true and can be changed
         * by setEnabled.
         */
        public ModifyRequest(int limit, int count, String key) {
            super(12, key);
            this.count = count;
            this.limit = limit;
            this.enabled = true;
        }

        /**
         * Each setter returns this, so calls can be chained after the constructor.
         */
        public ModifyRequest setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public ModifyRequest setTargetId(long id) {
            this.targetId = id;
            return this;
        }

        public ModifyRequest setRequired(Boolean required) {
            this.required = required;
            return this;
        }

        public ModifyRequest setName(String name) {
            this.name = name;
            return this;
        }
    }

    /** Section header param: a section title with no item rows under it */
    public static class SectionRequest extends BaseRequest {

        public SectionRequest(String key) {
            // Shares type 6 with ProfileRequest, so code that reads only the type field treats
            // both alike.
            super(6, key);
        }
    }

    /** Paged request param */
    public static class PagedRequest extends BaseRequest {

        /**
         * Defaults to 30 per page unless the caller changes it.
         */
        public int pageSize = 30;

        public PagedRequest(String key) {
            super(13, key);
        }
    }
}
