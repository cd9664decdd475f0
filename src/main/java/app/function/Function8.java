package app.function;

/**
 * Adds no method of its own; implementors get only kotlin.Function.
 */
public interface Function8 extends kotlin.Function {
}
