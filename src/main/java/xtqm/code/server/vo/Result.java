/*
 * There are no setters, so a result is fixed once it is built; the shorter constructors chain to
 * the four-argument one and fill in the defaults.
 */
package xtqm.code.server.vo;

/**
 * 接口返回结果：错误码(0为成功)，错误信息，返回数据
 */
public class Result {
    private int code;
    private String message;
    private Object data;
    /**
     * Whether the call succeeded; unless given, it follows the code (0 is success).
     */
    private boolean success;

    public Result(int code, String message) {
        this(code, message, null);
    }

    public Result(int code, String message, Object data) {
        // For example, new Result(10002, "缺少参数") gives isSuccess() false and null data.
        this(code, message, data, code == 0);
    }

    public Result(int code, String message, Object data, boolean success) {
        this.code = code;
        this.message = message;
        this.data = data;
        this.success = success;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }

    public boolean isSuccess() {
        return success;
    }
}
