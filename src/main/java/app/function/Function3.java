package app.function;

public interface Function3 extends B7.a_2 {

   /**
    * Three-argument call; arguments and result are untyped, so callers cast them.
    */
   Object invoke(Object first, Object second, Object third);
}
