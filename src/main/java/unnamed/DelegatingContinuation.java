/*
 * Forwards each resumeWith result unchanged to the wrapped delegate while reporting a fixed
 * context of its own; the caller frame is the delegate only when it implements CallerFrame,
 * otherwise null.
 */
package unnamed;

public final class DelegatingContinuation implements AnyObject, CallerFrame {
   public final AnyObject delegate;
   public final DispatchContext context;

   public DelegatingContinuation(AnyObject delegate, DispatchContext context) {
      this.delegate = delegate;
      this.context = context;
   }

   @Override
   public final DispatchContext getContext() {
      return this.context;
   }

   @Override
   public final void resumeWith(Object result) {
      this.delegate.resumeWith(result);
   }

   @Override
   public final CallerFrame getCallerFrame() {
      AnyObject delegate = this.delegate;
      return delegate instanceof CallerFrame ? (CallerFrame) delegate : null;
   }
}
