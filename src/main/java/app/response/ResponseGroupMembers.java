package app.response;

import android.util.JsonReader;

import com.lorsatix.mthink.store.TTTalkContent;

import java.util.ArrayList;

import org.json.JSONObject;

import logging.Logger;

/**
 * members is filled only by parseMembers. parse checks only that the JSON is valid.
 */
public class ResponseGroupMembers extends BaseResponse {

    private ArrayList<TTTalkContent.MemberInfo> members = new ArrayList<>();

    public ResponseGroupMembers() { }

    public ArrayList<TTTalkContent.MemberInfo> getMembers() {
        return this.members;
    }

    /**
     * 멤버 리스트를 JsonReader로 파싱.
     * */
    public ResponseGroupMembers parseMembers(JsonReader reader){

        // Streams the object. Only a "groupMembers" key that isJsonNotNull accepts is read as an
        // array, and every other value is skipped.
        try{

            reader.beginObject();

            while(reader.hasNext()){
                String key = reader.nextName();

                if(key.equals("groupMembers") && TTTalkContent.isJsonNotNull(reader)){
                    reader.beginArray();
                    while (reader.hasNext()) {
                        TTTalkContent.MemberInfo groupMember = new TTTalkContent.MemberInfo();
                        // Each entry is read fully before the filters, so skipped members still
                        // advance the reader past their data.
                        groupMember.readFrom(reader);

                        //삭제된 멤버 건너 뛰기
                        if (groupMember.state.equalsIgnoreCase("D")) {
                            continue;
                        }
                        //유효하지 않은 멤버 건너 뛰기
                        if (groupMember.mbrStatus != 1) {
                            continue;
                        }

                        // Members are appended, so calling parseMembers twice accumulates entries.
                        members.add(groupMember);
                    }
                    reader.endArray();
                } else {
                    reader.skipValue();
                }
            }

            reader.endObject();
        }catch (Exception e){
            e.printStackTrace();
        }

        return this;
    }

    /**
     * Marks failure only for invalid JSON and leaves members unchanged.
     */
    @Override
    public ResponseGroupMembers parse(String response) {
        try {
            JSONObject jsonObj = new JSONObject(response);
            String status =jsonObj.optString("status");
        }
        catch(Exception ex) { super.markFailed(ex); Logger.error("ResponseError","parse - Exception="+ex.getMessage(), ex); }
        return this;
    }
}
