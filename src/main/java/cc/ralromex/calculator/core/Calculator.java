/*
 * Evaluates an infix expression to a BigDecimal using two stacks, one for operators, brackets,
 * commas and function names and one for numbers. execute scans the whitespace-free expression from
 * left to right and splits it into numbers, parameters, functions and operators by greedy longest
 * match. As each new operator arrives it reduces pending ones by priority, and at every ')' it
 * reduces the bracket or function call. Parameter values come from the ParamHandler, and the
 * operator and function tables come from CalculatorBuilder through the setters. The stacks are
 * instance state, so one instance evaluates one expression at a time.
 */
package cc.ralromex.calculator.core;

import cc.ralromex.calculator.constant.OperatorType;
import cc.ralromex.calculator.constant.TokenType;
import cc.ralromex.calculator.exception.CalculateException;
import cc.ralromex.calculator.exception.FormulaErrorException;
import cc.ralromex.calculator.exception.ParamsErrorException;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Pattern;

public class Calculator {
    /**
     * 参数读取器
     */
    private ParamHandler paramHandler;
    /**
     * 运算符、函数名最大长度
     */
    private final int maxTokenLength;
    /**
     * 隐式连接转换符号
     */
    private final String hideOperator;
    /**
     * 表达式
     */
    private String expression;

    public void setParamHandler(ParamHandler paramHandler) {
        this.paramHandler = paramHandler;
    }

    /**
     * A null or blank argument returns early and leaves any earlier expression in place. Otherwise
     * every whitespace character, newlines and tabs included, is removed, so "1 + 2\n" becomes
     * "1+2".
     */
    public void setExpression(String expression) {
        // 空表达式不处理
        if (expression == null || expression.trim().length() == 0) {
            return;
        }
        // 去除表达式所有的空白字符
        this.expression = BLANK_PATTERN.matcher(expression).replaceAll("");
    }

    public static CalculatorBuilder newBuilder() {
        return new CalculatorBuilder();
    }

    /**
     * hideOperator is the symbol inserted between a parameter and a following '(' that is not a
     * function call. maxTokenLength is the longest operator or function name and limits how far
     * ahead a token may be extended.
     */
    protected Calculator(String hideOperator, int maxTokenLength) {
        this.hideOperator = hideOperator;
        this.maxTokenLength = maxTokenLength;
    }

    /**
     * 去除表达式中所有空格、换行符
     */
    private static final Pattern BLANK_PATTERN = Pattern.compile("\\s");

    /**
     * 操作符、括号栈
     */
    private final Stack<String> flagStack = new Stack<>();
    /**
     * 数据栈
     */
    private final Stack<BigDecimal> numsStack = new Stack<>();

    /**
     * 执行公式运算
     */
    public BigDecimal execute() throws CalculateException {
        // Only an expression that was never set reaches this check, because setExpression ignores
        // blank input.
        if (expression == null) {
            throw new FormulaErrorException("表达式为空");
        }
        // 每次计算从空栈开始，上次失败的残留不影响本次
        flagStack.clear();
        numsStack.clear();
        // Lookahead window for token matching, taken as the longest of all parameter, operator and
        // function names; names "sin" and "**" plus a parameter "rate" give 4.
        int subTokenLength = Math.max(getMaxParamLength(), maxTokenLength);
        // 获取字符表达式数组
        char[] chars = expression.toCharArray();

        // 上一个字符的类型
        TokenType lastTokenType = TokenType.NONE;
        // Gathers characters until they form a recognised token or a complete number, and is
        // cleared whenever one is consumed.
        StringBuilder tempBuilder = new StringBuilder();
        for (int expIdx = 0; expIdx < chars.length; expIdx++) {
            char ch = chars[expIdx];
            tempBuilder.append(ch);
            String flag = tempBuilder.toString();
            // 左括号，保存
            if (flag.equals(BRACKET_LEFT)) {
                tempBuilder.setLength(0);
                // 上一个字符是【控制字符】
                lastTokenType = TokenType.CONTROLLER;
                // 进栈
                flagStack.push(flag);
                // 逗号处理
            } else if (flag.equals(COMMA)) {
                // 清空当前标记
                tempBuilder.setLength(0);
                lastTokenType = TokenType.CONTROLLER;
                // 计算
                String lastOp = flagStack.peek();
                // A comma closes one argument. Operators pushed since the last '(' or ',' are
                // reduced so the argument becomes a single entry on the number stack, and the
                // comma then marks the boundary. In f(1+2,3), the '+' is reduced to 3 at the
                // comma.
                while (!lastOp.equals(BRACKET_LEFT) && !lastOp.equals(COMMA)) {
                    flagStack.pop();
                    calOperator(getCalOperator(lastOp));
                    lastOp = flagStack.peek();
                }
                flagStack.push(flag);
                // 右括号，计算
            } else if (flag.equals(BRACKET_RIGHT)) {
                // 格式异常，结束
                if (flagStack.isEmpty()) {
                    // A ')' arriving with nothing on the flag stack has no '(' to match.
                    throw new FormulaErrorException("公式格式异常");
                }
                // 清空
                tempBuilder.setLength(0);
                // 上一个字符类型-控制符
                lastTokenType = TokenType.CONTROLLER;
                // 参数栈
                Stack<BigDecimal> paramStack = new Stack<>();
                // Unwinds to the matching '('. Each comma moves the argument that followed it from
                // the number stack to paramStack, each operator is reduced, and anything else is
                // rejected. For f(1,2,3) this moves 3 and then 2, leaving 1 on the number stack.
                String lastOp = flagStack.pop();
                // Records whether any comma or operator sat inside the brackets.
                boolean hasOption = false;
                while (!lastOp.equals(BRACKET_LEFT)) {
                    hasOption = true;
                    // 遇到逗号，转移数据栈到参数栈
                    if (lastOp.equals(COMMA)) {
                        paramStack.push(numsStack.pop());
                    } else if (isOperator(lastOp)) {
                        // 计算符号结果
                        calOperator(getCalOperator(lastOp));
                    } else {
                        throw new FormulaErrorException("未定义的符号:" + lastOp);
                    }
                    lastOp = flagStack.pop();
                }
                // Once the '(' is gone, a function name directly below it means the brackets were
                // a call. Otherwise they only grouped, and their value stays on the number stack.
                if (!flagStack.isEmpty()) {
                    lastOp = flagStack.peek();
                    if (isFunction(lastOp)) {
                        flagStack.pop();
                        // 括号内非空时，最后一个参数仍在数据栈中
                        if (hasOption || chars[expIdx - 1] != '(') {
                            paramStack.push(numsStack.pop());
                        }
                        // 执行函数
                        CalFunction func = getCalFunc(lastOp);
                        // paramStack holds the last argument at the bottom, so popping it fills
                        // paramArr in source order: f(1,2,3) pushed 3, 2, 1 and yields [1, 2, 3].
                        BigDecimal[] paramArr = new BigDecimal[paramStack.size()];
                        for (int pi = 0; pi < paramArr.length; pi++) {
                            paramArr[pi] = paramStack.pop();
                        }
                        numsStack.push(func.apply(paramArr));
                    }
                }
            } else {
                // A buffer that already names an operator, function or parameter is extended
                // greedily. The loop tries the longest continuation first, bounded by the
                // lookahead window and the end of the expression, keeps the first one that is
                // still a token and moves expIdx past it. With "*" and "**" both defined, "2**3"
                // reads "**" rather than two "*".
                if (isToken(flag)) {
                    tempBuilder.setLength(0);
                    int subLength = Math.min(subTokenLength - flag.length(), expression.length() - expIdx - 1);
                    // 向前分割字符，优先匹配最长的标记
                    String finalFlag = flag;
                    for (int i = subLength; i > 0; i--) {
                        String newFlag = flag + expression.substring(expIdx + 1, expIdx + i + 1);
                        if (isToken(newFlag)) {
                            finalFlag = newFlag;
                            // 将后续字符命中
                            expIdx = expIdx + i;
                            break;
                        }
                    }
                    // 无截取的情况，依然为原flag，上述循环未进入
                    flag = finalFlag;

                    // 到达结尾，只可能为【参数】
                    if (expIdx == expression.length() - 1) {
                        if (isParam(flag)) {
                            lastTokenType = TokenType.PARAM;
                            // 压入数据栈
                            numsStack.push(getValue(flag));
                        } else {
                            throw new FormulaErrorException("结尾异常的标记:" + flag);
                        }
                    } else {
                        // A parameter followed by '(' is a call when the name is also a function.
                        // Otherwise it is an implicit join such as "a(b+1)".
                        if (isParam(flag)) {
                            // 后续为左括号，则为函数调用或者隐式
                            if (chars[expIdx + 1] == '(') {
                                // 若当前为函数，则压入函数栈，其逻辑为函数先调用内部方法
                                if (isFunction(flag)) {
                                    flagStack.push(flag);
                                    lastTokenType = TokenType.FUNCTION;
                                } else {
                                    // 隐式写法
                                    lastTokenType = TokenType.PARAM;
                                    // 隐式调用，替换实际操作
                                    if (hideOperator == null) {
                                        // A calculator built with build(false) and no hide
                                        // operator has none, so the implicit form is rejected
                                        // here.
                                        throw new FormulaErrorException("存在隐式括号调用，但是未指定连接");
                                    }
                                    // Implicit form "x(…)" becomes x hideOperator (…); pending
                                    // operators of equal or higher priority are reduced first, as
                                    // for any binary operator.
                                    // 压入数据栈
                                    numsStack.push(getValue(flag));
                                    calOperatorLoopLowFlag(hideOperator);
                                    // 压入操作栈
                                    flagStack.push(hideOperator);
                                }
                            } else {
                                lastTokenType = TokenType.PARAM;
                                // 压入数据栈
                                numsStack.push(getValue(flag));
                            }
                        } else {
                            if (isFunction(flag)) {
                                flagStack.push(flag);
                                lastTokenType = TokenType.FUNCTION;
                            } else if (isOperator(flag)) {
                                // 位于开头、紧跟运算符、左括号或逗号时，按单目运算符处理
                                if (expIdx - flag.length() < 0 ||
                                        (lastTokenType == TokenType.OPERATOR ||
                                                lastTokenType == TokenType.NONE ||
                                                chars[expIdx - flag.length()] == '(' ||
                                                chars[expIdx - flag.length()] == ',')) {
                                    // 判断是否是单元运算符
                                    Map<OperatorType, CalOperator> operators = getCalOperAll(flag);
                                    // The character at expIdx - flag.length() is the one just
                                    // before the token, so in "2*(-3)" it is '(' and '-' becomes
                                    // negation. Prefixing the name makes later lookups choose the
                                    // UNARY entry instead of the BINARY one.
                                    CalOperator unaryCalOperator = operators.get(OperatorType.UNARY);
                                    if (unaryCalOperator == null) {
                                        throw new FormulaErrorException("语境为单目操作符，但是不存在：" + flag);
                                    }
                                    // 修改标记
                                    flag = UNARY_PREFIX + unaryCalOperator.getName();
                                }
                                // 低优先级超前计算
                                // 1+2*3/6
                                // 循环低优先级运算符；单目运算符前没有操作数，不做超前计算
                                if (!flag.startsWith(UNARY_PREFIX)) {
                                    calOperatorLoopLowFlag(flag);
                                }
                                // Unary operators are pushed without reducing, so in "2*-3" the
                                // '*' waits until 3 has been negated, giving -6.
                                flagStack.push(flag);
                                lastTokenType = TokenType.OPERATOR;
                            }
                        }
                    }
                } else if (expIdx == chars.length - 1 || !isNumber(chars[expIdx + 1])) {
                    // 不是以数字结尾，或者不是连续数字字符
                    if (isNumber(flag)) {
                        // 数字
                        lastTokenType = TokenType.NUMBER;
                        // 压入数据栈
                        numsStack.push(new BigDecimal(flag));
                        // A number directly followed by '(' gets a binary "*" pushed after pending
                        // operators are reduced, so "2(3+1)" evaluates to 8. Unlike the parameter
                        // case, this uses "*" and not hideOperator.
                        if (expIdx < chars.length - 1) {
                            char c = chars[expIdx + 1];
                            if (c == '(') {
                                // 压入乘号
                                calOperatorLoopLowFlag("*");
                                flagStack.push("*");
                            }
                        }
                        // The buffer is cleared only when it parses as a number. Otherwise its
                        // characters stay, either growing into a token or being reported after the
                        // loop, as with "1.2.3".
                        tempBuilder.setLength(0);
                    }
                }
            }
        }
        // 结尾存在未识别的字符
        if (tempBuilder.length() > 0) {
            // The leftover characters never formed a token or a number, for example a name "abc"
            // that no parameter matches.
            throw new FormulaErrorException("不能识别的参数:" + tempBuilder);
        }
        // Remaining operators are reduced from the top down, so "1+2*3" runs '*' before '+' and
        // gives 7. An unclosed '(' or a function name without brackets left here is an error.
        while (!flagStack.isEmpty()) {
            String flag = flagStack.pop();
            if (isOperator(flag)) {
                calOperator(getCalOperator(flag));
            } else {
                throw new FormulaErrorException("未识别的标记:" + flag);
            }
        }
        // 检验计算结果是否唯一
        if (numsStack.size() > 1) {
            throw new FormulaErrorException("计算错误,计算结果不唯一");
        }
        return numsStack.pop();
    }

    /**
     * Numbers are not tokens; they are matched separately by character class and pattern.
     */
    private boolean isToken(String flag) {
        return isOperator(flag) || isFunction(flag) || isParam(flag);
    }

    /**
     * 计算低优先级的标识
     */
    private void calOperatorLoopLowFlag(String flag) {
        // 处理优先级不高于当前运算符的栈顶运算
        if (flagStack.isEmpty()) {
            return;
        }
        String lastOp = flagStack.peek();
        // A '(', ',' or function name on top shields everything below it from reduction.
        if (!isOperator(lastOp)) {
            return;
        }
        // 试探比较
        CalOperator calOperator = getCalOperator(flag);
        // Reduces stack-top operators while their priority is at least the incoming one, so equal
        // priorities evaluate left to right. In "1+2*3/6", at '/' (300) the '*' (300) is reduced
        // to 6, then '+' (200) stops the loop, leaving 1+6/6.
        do {
            // A prefixed entry resolves to its unary implementation, whose default priority of 500
            // makes "-2*3" negate 2 before multiplying.
            CalOperator lastCalOperator = getCalOperator(lastOp);
            if (calOperator.getPriority() > lastCalOperator.getPriority()) {
                return;
            }
            // 优先级低等与算术运算符，进行计算
            calOperator(lastCalOperator);
            flagStack.pop();
            // 添加空栈判断
            if (flagStack.isEmpty()) {
                return;
            }
            lastOp = flagStack.peek();
        } while (isOperator(lastOp));
    }

    /**
     * 字符串是否为数字
     */
    private boolean isNumber(String flag) {
        // Accepts digits with an optional fraction only: "12" and "0.5" match, while ".5", "5."
        // and signed values do not.
        return NUMBER_PATTERN.matcher(flag).matches();
    }

    /**
     * 运算符计算
     */
    private void calOperator(CalOperator calOperator) {
        // 双目运算符
        if (OperatorType.BINARY.equals(calOperator.getOperatorType())) {
            // The right operand is popped first because it was pushed last, so "7-2" applies
            // subtract to 7 and 2 and gives 5. A unary operator pops a single operand.
            BigDecimal right = numsStack.pop();
            BigDecimal left = numsStack.pop();
            BigDecimal res = calOperator.apply(left, right);
            numsStack.push(res);
        } else if (OperatorType.UNARY.equals(calOperator.getOperatorType())) {
            BigDecimal res = calOperator.apply(numsStack.pop());
            numsStack.push(res);
        }
    }

    /**
     * 判断单个字符是否为数字
     */
    private boolean isNumber(char ch) {
        // '.' counts here, so the number buffer keeps growing across a decimal point.
        return NUMS_CHAR.contains(ch);
    }

    private boolean isFunction(String flag) {
        return calFunctionMap.containsKey(flag);
    }

    private boolean isOperator(String flag) {
        // 去除单目前缀
        if (flag.startsWith(UNARY_PREFIX)) {
            // Drops the unary prefix by taking the text after ':', so a marked unary '-' is looked
            // up under the plain "-".
            flag = flag.split(PREFIX_SPLIT_FLAG)[1];
        }
        return calOperatorMap.containsKey(flag);
    }

    /**
     * Without a ParamHandler nothing is a parameter, which also means getValue is reached only
     * when a handler is set.
     */
    private boolean isParam(String key) {
        if (paramHandler == null) {
            return false;
        }
        return paramHandler.isParam(key);
    }

    /**
     * Returns 0 without a handler, so the lookahead window falls back to operator and function
     * lengths.
     */
    private int getMaxParamLength() {
        if (paramHandler == null) {
            return 0;
        }
        return paramHandler.maxParamNameLength();
    }

    private BigDecimal getValue(String key) {
        BigDecimal val = paramHandler.getValue(key);
        // A parameter that is recognised but has no value fails with ParamsErrorException before
        // it reaches any arithmetic.
        if (val == null) {
            throw new ParamsErrorException("参数：+" + key + "为空");
        }
        return val;
    }

    /**
     * 运算符的运算逻辑，双目单目各自为政
     */
    private Map<String, Map<OperatorType, CalOperator>> calOperatorMap = new HashMap<>();
    /**
     * 函数存储
     */
    private Map<String, CalFunction> calFunctionMap = new HashMap<>();

    /**
     * The map is stored as given. Its inner maps are keyed by operator type, so one symbol can
     * have both a binary and a unary form, as '-' does in the defaults.
     */
    public void setCalOperatorMap(Map<String, Map<OperatorType, CalOperator>> calOperatorMap) {
        this.calOperatorMap = calOperatorMap;
    }

    public void setCalFunctionMap(Map<String, CalFunction> calFunctionMap) {
        this.calFunctionMap = calFunctionMap;
    }

    /**
     * 获取操作符的单双目
     */
    private Map<OperatorType, CalOperator> getCalOperAll(String flag) {
        // Returns null for an unknown symbol.
        return calOperatorMap.get(flag);
    }

    /**
     * 获取操作符实现，带单目前缀的取单目实现，否则取双目实现
     */
    private CalOperator getCalOperator(String flag) {
        // Unprefixed symbols resolve to the BINARY form, so a symbol defined only as unary yields
        // null here.
        if (!flag.startsWith(UNARY_PREFIX)) {
            return getCalOperAll(flag).get(OperatorType.BINARY);
        } else {
            flag = flag.split(PREFIX_SPLIT_FLAG)[1];
            return getCalOperAll(flag).get(OperatorType.UNARY);
        }
    }

    /**
     * 获取函数实现
     */
    private CalFunction getCalFunc(String flag) {
        return calFunctionMap.get(flag);
    }

    /**
     * 数字
     */
    private static final Pattern NUMBER_PATTERN = Pattern.compile("^\\d+(\\.\\d+)?$");

    /**
     * 数字字符
     */
    private static final List<Character> NUMS_CHAR = Arrays.asList('0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '.');

    /**
     * 左右括号
     */
    private static final String BRACKET_LEFT = "(";
    private static final String BRACKET_RIGHT = ")";
    /**
     * These symbols are compared against the whole buffer, so they are recognised only when the
     * buffer holds nothing else.
     */
    private static final String COMMA = ",";
    /**
     * 前缀分割符号
     */
    private static final String PREFIX_SPLIT_FLAG = ":";
    /**
     * 单目前缀
     */
    private static final String UNARY_PREFIX = OperatorType.UNARY + "_" + System.currentTimeMillis() + PREFIX_SPLIT_FLAG;
}
