package cc.ralromex.calculator.constant;

/**
 * 表达式中上一个标记的类型
 */
public enum TokenType {
    /**
     * 尚无标记，位于开头
     */
    NONE,
    /**
     * 数字
     */
    NUMBER,
    /**
     * 参数
     */
    PARAM,
    /**
     * 函数名
     */
    FUNCTION,
    /**
     * 运算符
     */
    OPERATOR,
    /**
     * 控制字符：括号、逗号
     */
    CONTROLLER
}
