/*
 * Single-argument function contract; apply maps one Object to another.
 */
package app.function;

public interface Function1 extends kotlin.Function {

   Object apply(Object value);
}
