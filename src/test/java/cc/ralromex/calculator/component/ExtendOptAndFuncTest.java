/*
 * Checks the ** operator and the abs, max, min, sum and avg functions that addExtendOptAndFunc
 * registers, evaluating each string through a small helper.
 */
package cc.ralromex.calculator.component;

import cc.ralromex.calculator.core.Calculator;
import cc.ralromex.calculator.core.CalculatorBuilder;
import cc.ralromex.calculator.exception.FormulaErrorException;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ExtendOptAndFuncTest {

    static String eval(Calculator calculator, String expression) {
        calculator.setExpression(expression);
        return calculator.execute().toPlainString();
    }

    @Test
    void power() {
        Calculator calculator = Calculator.newBuilder().addExtendOptAndFunc().build();
        assertEquals("1024", eval(calculator, "2**10"));
        // 2*3**2 is 2*9=18, not 6**2=36, so ** binds tighter than *.
        assertEquals("18", eval(calculator, "2*3**2"));
        // A non-integer exponent fails inside the operator and surfaces as a
        // FormulaErrorException.
        assertThrows(FormulaErrorException.class, () -> eval(calculator, "2**0.5"));
    }

    @Test
    void functions() {
        CalculatorBuilder builder = Calculator.newBuilder().addExtendOptAndFunc();
        Calculator calculator = builder.build();
        assertEquals("5", eval(calculator, "max(1,7,3)-min(4,2,9)"));
        assertEquals("9", eval(calculator, "abs(2-5)+sum(1,2,3)"));
        // The default calculate scale gives sixteen decimal places: 3/2 becomes
        // 1.5000000000000000.
        assertEquals("1.5000000000000000", eval(calculator, "avg(1,2)"));
        // With no arguments, abs indexes an empty array, and that failure is reported as a formula
        // error.
        assertThrows(FormulaErrorException.class, () -> eval(calculator, "abs()"));
        // avg reads the scale when it runs, so after a rebuild 5/3 comes out as 1.67.
        builder.calculateScale(2);
        assertEquals("1.67", eval(builder.build(), "avg(1,2,2)"));
    }
}
