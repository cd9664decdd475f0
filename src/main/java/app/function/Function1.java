package app.function;

public interface Function1 extends B7.a_2  {

   /**
    * Single-argument call; AudioChunker passes each finished Turn through it.
    */
   Object apply(Object value);
}
