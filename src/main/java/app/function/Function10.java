package app.function;

/**
 * Adds no method of its own; implementors get only kotlin.Function.
 */
public interface Function10 extends kotlin.Function {
}
