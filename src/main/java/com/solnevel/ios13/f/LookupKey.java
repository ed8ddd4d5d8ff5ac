package com.solnevel.ios13.f;

import java.io.Serializable;

/**
 * Fields come from splitting a key string. The other getters return parts of it, as noted in the
 * constructor.
 */
public class LookupKey implements Serializable {

    private String tagCode;
    private String tagValue;
    private String label;


    private String endCode;
    private String prefix;
    private String kindCode;
    private String stampCode;

    public LookupKey(String key, String label, long time) {
        this.label = label;
        // Expects three "_" parts, the second with three "-" parts and the third with two.
        // Anything shorter throws ArrayIndexOutOfBoundsException. Example: "a_b-c-d_e-f" gives
        // prefix a, kindCode b, stampCode c, endCode d, tagCode e and tagValue f.
        String[] keys = key.split("_");
        this.prefix = keys[0];
        this.kindCode = keys[1].split("-")[0];
        this.stampCode = keys[1].split("-")[1];
        this.endCode = keys[1].split("-")[2];
        this.tagCode = keys[2].split("-")[0];
        this.tagValue = keys[2].split("-")[1];
    }


    public String getEndCode() {
        return endCode;
    }

    public String getLabel() {
        return label;
    }

    public String getTagCode() {
        return tagCode;
    }

    public String getTagValue() {
        return tagValue;
    }

    public String getStampCode() {
        return stampCode;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getKindCode() {
        return kindCode;
    }
}
