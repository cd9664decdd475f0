package app.function;

public interface Function0 extends B7.a_2 {

   /**
    * Invoked with no arguments; callers cast the returned Object as needed.
    */
   Object invoke();
}
