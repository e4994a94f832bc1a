/*
 * Holds a payload byte array and an optional proto string, which stays null when the one-argument
 * constructor is used.
 */
package com.syroren.im;

public class Data {
    private byte[] data;
    private String proto;
    public Data(byte[] data) {
        this.data = data;
    }
    public Data(String proto, byte[] data) {
        this.data = data;
        this.proto = proto;
    }
    public byte[] getData() {
        return data;
    }
    public String getProto() {
        return proto;
    }
}
