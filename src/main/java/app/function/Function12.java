package app.function;

/**
 * Adds no method of its own; implementors get only kotlin.Function.
 */
public interface Function12 extends kotlin.Function {
}
