/*
 * Holds a Gson-mapped reply with a result and an error text. The result is kept as Object because
 * the JSON value may be a boolean or a number.
 */
package com.zalvinia.sarah.data;

import com.google.gson.annotations.SerializedName;

public class RunResult extends Data {

    @SerializedName("result")
    private Object result;

    @SerializedName("error")
    private String error;

    /**
     * A Boolean is returned as is, and an Integer or Double is true when nonzero. Null or any
     * other type, such as a String, gives false.
     */
    public boolean getResult() {
        if (result != null) {
            if (result instanceof Boolean) {
                return (boolean) result;
            } else if (result instanceof Integer) {
                return ((int) result) != 0;
            } else if (result instanceof Double) {
                return ((double) result) != 0;
            }
        }

        return false;
    }

    public String getError() {
        return error;
    }

    public void setResult(boolean result) {
        this.result = result;
    }
}
