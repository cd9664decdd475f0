package app.function;

/**
 * Adds no method of its own; implementors get only B7.a_2.
 */
public interface Function18 extends kotlin.Function {
}
