// Stand-in for Minecraft's GameTest: marks a method of a test holder as one in-game test.
package net.minecraft.gametest.framework;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface GameTest {
    /** template: the structure the test is placed in. */
    String m_177046_() default "";
    /** timeoutTicks: the test fails if it has not succeeded by then. */
    int m_177042_() default 100;
    /** batch: tests of one batch run together. */
    String m_177043_() default "defaultBatch";
}
