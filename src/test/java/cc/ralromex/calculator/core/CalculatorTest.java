/*
 * Exercises the core calculator end to end by setting an expression string, executing it and
 * comparing the plain-string result. The tests cover operator precedence, unary versus binary
 * signs, implicit multiplication, division scale and zero handling, custom operators and
 * functions, parameter lookup, and which exception type each failure raises. A shared fixture
 * supplies a map-backed ParamHandler.
 */
package cc.ralromex.calculator.core;

import cc.ralromex.calculator.constant.OperatorType;
import cc.ralromex.calculator.exception.DivideByZeroException;
import cc.ralromex.calculator.exception.FormulaErrorException;
import cc.ralromex.calculator.exception.ParamsErrorException;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

class CalculatorTest {

    /**
     * toPlainString avoids exponent notation and keeps the scale, so "9.0000000000000000" and "9"
     * count as different results.
     */
    static String eval(Calculator calculator, String expression) {
        calculator.setExpression(expression);
        return calculator.execute().toPlainString();
    }

    static String eval(String expression) {
        return eval(Calculator.newBuilder().build(), expression);
    }

    /**
     * Adds parameters x, xy, sub and n. The maximum name length of 3 matches the longest name,
     * sub.
     */
    static Calculator withParams(Calculator calculator) {
        Map<String, BigDecimal> params = new HashMap<>();
        params.put("x", new BigDecimal("3"));
        params.put("xy", new BigDecimal("10"));
        params.put("sub", new BigDecimal("7"));
        params.put("n", null);
        calculator.setParamHandler(new ParamHandler() {
            @Override
            public boolean isParam(String param) {
                return params.containsKey(param);
            }

            @Override
            public BigDecimal getValue(String param) {
                return params.get(param);
            }

            @Override
            public int maxParamNameLength() {
                return 3;
            }
        });
        return calculator;
    }

    @Test
    void arithmetic() {
        // Spaces and a newline are ignored, and * runs before +: 1+6=7.
        assertEquals("7", eval(" 1 + 2\n* 3 "));
        assertEquals("9", eval("(1+2)*3"));
        // The leading - and the + after * are unary signs: (-2)*(+3)=-6.
        assertEquals("-6", eval("-2*+3"));
        assertEquals("2", eval("7%4-1"));
        // A number directly before a bracket multiplies: 2*(3+1)=8.
        assertEquals("8", eval("2(3+1)"));
    }

    @Test
    void signAfterBracketOrCommaIsUnary() {
        Calculator calculator = Calculator.newBuilder().addFunction("f", args -> args[1]).build();
        assertEquals("-3", eval(calculator, "(-3)"));
        assertEquals("-6", eval(calculator, "2*(-3)"));
        assertEquals("-2", eval(calculator, "f(1,-2)"));
        assertEquals("-1", eval(calculator, "(1)-2"));
        assertEquals("3", eval(calculator, "(4)-(1)"));
    }

    @Test
    void implicitMultiplicationHasItsLeftOperand() {
        Calculator calculator = withParams(Calculator.newBuilder().build());
        assertEquals("12", eval(calculator, "2*2(3)"));
        // The implicit multiplication runs left to right like *, giving (6/2)*3=9 rather than
        // 6/6=1. The trailing zeros come from the division scale.
        assertEquals("9.0000000000000000", eval(calculator, "6/2(3)"));
        // A parameter before a bracket also multiplies: 2*3*4=24.
        assertEquals("24", eval(calculator, "2*x(4)"));
        assertEquals("18", eval(calculator, "x*x(2)"));
        // Implicit multiplication binds tighter than +: 1+6=7.
        assertEquals("7", eval(calculator, "1+2(3)"));
    }

    @Test
    void failedExecuteLeavesNothingBehind() {
        Calculator calculator = Calculator.newBuilder().build();
        calculator.setExpression("1+q");
        assertThrows(FormulaErrorException.class, calculator::execute);
        // After an unknown name or an unclosed bracket fails, the same instance still evaluates a
        // new expression correctly.
        assertEquals("6", eval(calculator, "2*3"));
        calculator.setExpression("(1");
        assertThrows(FormulaErrorException.class, calculator::execute);
        assertEquals("3", eval(calculator, "4-1"));
    }

    @Test
    void division() {
        assertEquals("0.3333333333333333", eval("1/3"));
        // At scale 2, 2/3 gives 0.67, so the last digit is rounded rather than truncated.
        assertEquals("0.67", eval(Calculator.newBuilder().calculateScale(2).build(), "2/3"));
        assertThrows(DivideByZeroException.class, () -> eval("1/0"));
        // A zero with a nonzero scale still counts as a zero divisor.
        assertThrows(DivideByZeroException.class, () -> eval("1/0.00"));
        // A configured divide-by-zero result replaces the exception with that value, here -1.
        assertEquals("-1", eval(Calculator.newBuilder().divideZeroResult(BigDecimal.ONE.negate()).build(), "1/0"));
    }

    @Test
    void customOperators() {
        CalculatorBuilder builder = Calculator.newBuilder()
                .addOperator("#", 300, OperatorType.BINARY, args -> args[0].multiply(BigDecimal.TEN).add(args[1]))
                .addOperator(new CalOperator("##", 300, OperatorType.BINARY,
                        args -> args[0].multiply(BigDecimal.valueOf(100)).add(args[1])));
        Calculator calculator = builder.build(false);
        assertEquals("12", eval(calculator, "1#2"));
        // "##" is read as its own operator rather than two "#", giving 1*100+2=102.
        assertEquals("102", eval(calculator, "1##2"));
        // The calculator built with build(false) knows only the added operators, so + is
        // unrecognised.
        assertThrows(FormulaErrorException.class, () -> eval(calculator, "1+2"));
        // Hiding "$", which was never added, makes build(false) throw.
        assertThrows(FormulaErrorException.class, () -> builder.hideOperator("$").build(false));
    }

    @Test
    void customFunctions() {
        Calculator calculator = Calculator.newBuilder()
                .addFunction("sub", args -> args[0].subtract(args[1]))
                .addFunction(new CalFunction("count", args -> BigDecimal.valueOf(args.length)))
                .addFunction("fail", args -> {
                    throw new IllegalStateException("boom");
                })
                .addFunction("param", args -> {
                    throw new ParamsErrorException("no");
                })
                .build();
        assertEquals("3", eval(calculator, "sub(5,2)"));
        assertEquals("5", eval(calculator, "sub(sub(9,4),1+1)+2"));
        // A function may receive zero arguments.
        assertEquals("0", eval(calculator, "count()"));
        FormulaErrorException e = assertThrows(FormulaErrorException.class, () -> eval(calculator, "fail(1)"));
        // A non-calculation exception thrown by a function is wrapped as a FormulaErrorException,
        // keeping the original as its cause.
        assertInstanceOf(IllegalStateException.class, e.getCause());
        // A CalculateException subtype thrown by a function passes through unwrapped.
        assertThrows(ParamsErrorException.class, () -> eval(calculator, "param(1)"));
    }

    @Test
    void parameters() {
        Calculator calculator = withParams(Calculator.newBuilder()
                .addFunction("sub", args -> args[0].subtract(args[1])).build());
        // xy is taken as one name rather than x followed by y: 10+3=13.
        assertEquals("13", eval(calculator, "xy+x"));
        assertEquals("6", eval(calculator, "x(1+1)"));
        assertEquals("3", eval(calculator, "sub(5,2)"));
        // Without a following bracket, sub is the parameter 7, while with a bracket it is the
        // function: 7+1=8.
        assertEquals("8", eval(calculator, "sub+1"));
        assertThrows(ParamsErrorException.class, () -> eval(calculator, "n+1"));
        Calculator noHide = withParams(Calculator.newBuilder()
                .addOperator("+", 200, OperatorType.BINARY, args -> args[0].add(args[1])).build(false));
        assertThrows(FormulaErrorException.class, () -> eval(noHide, "x(2)"));
    }

    @Test
    void formulaErrors() {
        // Executing before any expression has been set is a formula error.
        assertThrows(FormulaErrorException.class, () -> Calculator.newBuilder().build().execute());
        // The cases are a trailing operator, an unknown name, an unclosed bracket and an unmatched
        // closing bracket.
        for (String expression : new String[]{"1+", "1+q", "(1", "1)"}) {
            assertThrows(FormulaErrorException.class, () -> eval(expression), expression);
        }
    }
}
