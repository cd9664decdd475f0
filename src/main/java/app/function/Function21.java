package app.function;

/**
 * Adds no method of its own; implementors get only B7.a_2.
 */
public interface Function21 extends kotlin.Function {
}
