package app.function;

/**
 * Adds no method of its own; implementors get only kotlin.Function.
 */
public interface Function17 extends kotlin.Function {
}
