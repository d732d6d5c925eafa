package app.state;

import androidx.datastore.preferences.core.MutablePreferences;
import androidx.datastore.preferences.core.Preferences;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

/** Suspend block that stores {@code walletDelta} under {@code stateStore} in the received state. */
public final class StoreUpdater extends SuspendLambda implements Function2<Object, Object, Object> {
    public Object walletStore;
    public final Preferences.Key stateStore;
    public final double walletDelta;

    public StoreUpdater(Preferences.Key stateStore, double walletDelta, Continuation continuation) {
        super(2, continuation);
        this.stateStore = stateStore;
        this.walletDelta = walletDelta;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // A fresh instance is built through create, and its invokeSuspend runs at once, returning unit.
        StoreUpdater create = (StoreUpdater) create((MutablePreferences) obj, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        create.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        // Every call gets a new instance, and the received state object is kept in walletStore for
        // invokeSuspend to use.
        StoreUpdater walletStore = new StoreUpdater(this.stateStore, this.walletDelta, continuation);
        walletStore.walletStore = obj;
        return walletStore;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        MutablePreferences stateWriter = (MutablePreferences) this.walletStore;
        ResultKt.throwOnFailure(obj);
        // walletDelta is boxed as a Double and passed with stateStore to the state's set method.
        stateWriter.set(this.stateStore, new Double(this.walletDelta));
        return Unit.INSTANCE;
    }
}
