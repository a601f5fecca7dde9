/*
 * Serializable message with an optional priority, repeated rule and filter sub-messages and two
 * optional flags, encoded as fields 1 to 5 in a protobuf-style wire format. computeSize and
 * writeTo walk the fields in the same order and skip the same nulls, so the predicted size matches
 * the bytes written. mergeFrom reads the tags those field numbers produce and appends repeated
 * entries to whatever arrays are already set. equals and hashCode cover the same inputs, the five
 * fields plus the inherited b.
 */
package service.ipc;

public final class ConfigMessage extends com.google.android.gms.internal.measurement.b_2<ConfigMessage> {
    /**
     * Shared zero-length array handed out by getInstances and created once, lazily; volatile so
     * the unlocked first read in the double-checked pattern sees a fully built array.
     */
    private static volatile ConfigMessage[] cachedInstances;
    public Integer priority = null;
    public RuleMessage[] rules;
    public FilterMessage[] filters;
    public Boolean enabledFlag;
    public Boolean trackingFlag;

    /**
     * The second null test inside the synchronized block stops two threads that both saw null from
     * each creating an array, so every caller gets the same zero-length instance.
     */
    public static ConfigMessage[] getInstances() {
        if (cachedInstances == null) {
            synchronized(com.google.android.gms.internal.measurement.e_2.b) {
                if (cachedInstances == null) {
                    cachedInstances = new ConfigMessage[0];
                }
            }
        }

        return cachedInstances;
    }

    /**
     * The repeated fields start from the arrays returned by RuleMessage.getInstances and
     * FilterMessage.getInstances rather than null, and cachedSize of -1 is the not-yet-computed
     * marker that MessageBase also uses.
     */
    public ConfigMessage() {
        rules = RuleMessage.getInstances();
        filters = FilterMessage.getInstances();
        enabledFlag = null;
        trackingFlag = null;
        this.b = null;
        this.cachedSize = -1;
    }

    /**
     * Adds each present field's encoded length to the superclass total; a null optional or a null
     * array slot adds nothing, mirroring writeTo.
     */
    @Override
    protected final int computeSize() {
        int size = super.computeSize();
        Integer priorityValue;
        if ((priorityValue = priority) != null) {
            size += MessageWriter.computeInt32Size(1, priorityValue);
        }

        // Each non-null rule counts as its own field 2 entry, so a three-element array with one
        // null slot adds two message sizes.
        if (rules != null && rules.length > 0) {
            for (int index = 0; index < rules.length; ++index) {
                RuleMessage rule = rules[index];
                if (rule != null) {
                    size += MessageWriter.computeMessageSize(2, rule);
                }
            }
        }

        if (filters != null && filters.length > 0) {
            for (int index = 0; index < filters.length; ++index) {
                FilterMessage filter = filters[index];
                if (filter != null) {
                    size += MessageWriter.computeMessageSize(3, filter);
                }
            }
        }

        // A bool field takes its tag plus one byte.
        Boolean flag;
        if ((flag = enabledFlag) != null) {
            flag.booleanValue();
            size += MessageWriter.computeTagSize(4) + 1;
        }

        if ((flag = trackingFlag) != null) {
            flag.booleanValue();
            size += MessageWriter.computeTagSize(5) + 1;
        }

        return size;
    }

    /**
     * Writes fields in ascending number order, 1 to 5, then the superclass content last; a null
     * scalar or array slot writes nothing, which keeps the output length equal to computeSize's
     * result.
     */
    @Override
    public final void writeTo(MessageWriter out) throws MessageException {
        Integer priorityValue;
        if ((priorityValue = priority) != null) {
            out.writeInt32(1, priorityValue);
        }

        int index;
        if (rules != null && rules.length > 0) {
            index = 0;
            while(true) {
                RuleMessage[] currentRules;
                // rules is read again into currentRules on every pass, so the bound is checked
                // against the array the field holds at that moment.
                if (index >= (currentRules = rules).length) {
                    break;
                }

                RuleMessage rule;
                if ((rule = currentRules[index]) != null) {
                    out.writeMessage(2, rule);
                }

                ++index;
            }
        }

        if (filters != null && filters.length > 0) {
            index = 0;
            while(true) {
                FilterMessage[] currentFilters;
                if (index >= (currentFilters = filters).length) {
                    break;
                }

                FilterMessage filter;
                if ((filter = currentFilters[index]) != null) {
                    out.writeMessage(3, filter);
                }

                ++index;
            }
        }

        Boolean flag;
        if ((flag = enabledFlag) != null) {
            out.writeBool(4, flag);
        }

        if ((flag = trackingFlag) != null) {
            out.writeBool(5, flag);
        }

        super.writeTo(out);
    }

    /**
     * Reads tag after tag until a zero tag, or until super.g returns false. Each case value is the
     * field number times 8 plus the wire type: 8 is field 1 as a varint, 18 and 26 are fields 2
     * and 3 length-delimited, and 32 and 40 are fields 4 and 5 as varints.
     */
    @Override
    public final MessageBase mergeFrom(com.google.android.gms.internal.measurement.a_2 in) throws com.google.android.gms.internal.measurement.f_2 {
        while(true) {
            int tag = in.n();
            int added;
            int count;
            switch(tag) {
                case 0:
                    return this;
                case 8:
                    this.priority = in.p();
                    break;
                case 18:
                    added = com.google.android.gms.internal.measurement.h_2.a(in, 18);
                    RuleMessage[] oldRules = rules;
                    if (oldRules == null) {
                        count = 0;
                    } else {
                        count = oldRules.length;
                    }

                    // The new array is added plus the existing length, so earlier entries are kept
                    // ahead of the new ones; with 2 existing rules and added equal to 3 it has
                    // length 5, slots 0 and 1 copied and slots 2 to 4 parsed.
                    RuleMessage[] newRules = new RuleMessage[added + count];
                    if (count != 0) {
                        System.arraycopy(oldRules, 0, newRules, 0, count);
                    }

                    // Every element but the last is followed by the next tag.
                    while(true) {
                        // The slot at length minus 1 is parsed without a further in.n() call, and
                        // only then is the grown array stored into rules; in the 2-plus-3 example,
                        // slots 2 and 3 each call in.n() after parsing and slot 4 ends the loop.
                        if (count >= newRules.length - 1) {
                            newRules[count] = new RuleMessage();
                            in.d(newRules[count]);
                            rules = newRules;
                            break;
                        }

                        newRules[count] = new RuleMessage();
                        in.d(newRules[count]);
                        in.n();
                        ++count;
                    }
                    break;
                case 26:
                    // Same growth and fill as case 18, applied to filters under tag 26.
                    added = com.google.android.gms.internal.measurement.h_2.a(in, 26);
                    FilterMessage[] oldFilters = filters;
                    if (oldFilters == null) {
                        count = 0;
                    } else {
                        count = oldFilters.length;
                    }

                    FilterMessage[] newFilters = new FilterMessage[added + count];
                    if (count != 0) {
                        System.arraycopy(oldFilters, 0, newFilters, 0, count);
                    }

                    while(true) {
                        if (count >= newFilters.length - 1) {
                            newFilters[count] = new FilterMessage();
                            in.d(newFilters[count]);
                            filters = newFilters;
                            break;
                        }

                        newFilters[count] = new FilterMessage();
                        in.d(newFilters[count]);
                        in.n();
                        ++count;
                    }
                    break;
                case 32:
                    enabledFlag = in.o();
                    break;
                case 40:
                    trackingFlag = in.o();
                    break;
                default:
                    // Any other tag goes to super.g, and parsing stops and returns this as soon as
                    // that call returns false.
                    if (!super.g(in, tag)) {
                        return this;
                    }
            }
        }
    }

    /**
     * Fields are compared in declaration order, returning false at the first difference; a null
     * priority or flag equals only a null one, and both arrays go through e_2.b.
     */
    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof  ConfigMessage)) {
            return false;
        } else {
            ConfigMessage other = (ConfigMessage) obj;
            Integer priorityValue;
            if ((priorityValue = priority) == null) {
                if (other.priority != null) {
                    return false;
                }
            } else if (!priorityValue.equals(other.priority)) {
                return false;
            }

            if (!com.google.android.gms.internal.measurement.e_2.b(rules, other.rules)) {
                return false;
            } else if (!com.google.android.gms.internal.measurement.e_2.b(filters, other.filters)) {
                return false;
            } else {
                Boolean flag;
                if ((flag = enabledFlag) == null) {
                    if (other.enabledFlag != null) {
                        return false;
                    }
                } else if (!flag.equals(other.enabledFlag)) {
                    return false;
                }

                if ((flag = trackingFlag) == null) {
                    if (other.trackingFlag != null) {
                        return false;
                    }
                } else if (!flag.equals(other.trackingFlag)) {
                    return false;
                }

                com.google.android.gms.internal.measurement.c_2 unknownFields;
                // A null b on this side is handled the same as a non-null b whose b() is true:
                // either way, equality then needs other.b to be null or to pass that same b()
                // check.
                if ((unknownFields = this.b) != null && !unknownFields.b()) {
                    return this.b.equals(other.b);
                } else {
                    com.google.android.gms.internal.measurement.c_2 otherUnknownFields;
                    return (otherUnknownFields = other.b) == null || otherUnknownFields.b();
                }
            }
        }
    }

    /**
     * A 31-multiplier chain seeded with the class name hash plus 527, where a null field adds 0; b
     * adds its hash only when it is non-null and its b() is false, the same case in which equals
     * compares it.
     */
    @Override
    public final int hashCode() {
        int result = (ConfigMessage.class.getName().hashCode() + 527) * 31;
        Integer priorityValue;
        result = (((result + ((priorityValue = priority) == null ? 0 : priorityValue.hashCode())) * 31
                + com.google.android.gms.internal.measurement.e_2.d(rules)) * 31
                + com.google.android.gms.internal.measurement.e_2.d(filters)) * 31;
        Boolean flag;
        result = (result + ((flag = enabledFlag) == null ? 0 : flag.hashCode())) * 31;
        result = (result + ((flag = trackingFlag) == null ? 0 : flag.hashCode())) * 31;
        com.google.android.gms.internal.measurement.c_2 unknownFields;
        return result + ((unknownFields = this.b) != null && !unknownFields.b() ? this.b.hashCode() : 0);
    }
}
