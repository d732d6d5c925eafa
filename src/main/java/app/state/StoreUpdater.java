package app.state;

/** Suspend block that stores {@code walletDelta} under {@code stateStore} in the received state. */
public final class StoreUpdater extends o5.h_2 implements u5.p_2 {
    public Object walletStore;
    public final d0.d_2 stateStore;
    public final double walletDelta;

    public StoreUpdater(d0.d_2 stateStore, double walletDelta, m5.c_2 continuation) {
        super(2, continuation);
        this.stateStore = stateStore;
        this.walletDelta = walletDelta;
    }

    @Override
    public final Object g(Object obj, Object obj2) {
        // A fresh instance is built through i, and its k runs at once, returning the unit value.
        StoreUpdater create = (StoreUpdater) i((d0.b_2) obj, (m5.c_2) obj2);
        j5.h_2 unit = j5.h_2.a;
        create.k(unit);
        return unit;
    }

    @Override
    public final m5.c_2 i(Object obj, m5.c_2 continuation) {
        // Every call gets a new instance, and the received state object is kept in walletStore for
        // k to use.
        StoreUpdater walletStore = new StoreUpdater(this.stateStore, this.walletDelta, continuation);
        walletStore.walletStore = obj;
        return walletStore;
    }

    @Override
    public final Object k(Object obj) {
        d0.b_2 stateWriter = (d0.b_2) this.walletStore;
        g0.i_2.Y(obj);
        // walletDelta is boxed as a Double and passed with stateStore to the state's d method.
        stateWriter.d(this.stateStore, new Double(this.walletDelta));
        return j5.h_2.a;
    }
}
