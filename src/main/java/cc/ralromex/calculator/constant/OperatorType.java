/*
 * Marks an operator as unary or binary, with a Chinese display name returned by getName.
 */
package cc.ralromex.calculator.constant;

/**
 * 运算符类型
 */
public enum OperatorType {
    /**
     * 单目运算符
     */
    UNARY("单目运算符"),
    /**
     * 双目运算符
     */
    BINARY("双目运算符");

    private final String name;

    OperatorType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
