/*
 * Checks that invoking a StoreUpdater on mutable preferences returns Unit and writes its value
 * under its key.
 */
package app.state;

import static org.junit.Assert.assertEquals;

import androidx.datastore.preferences.core.MutablePreferences;
import androidx.datastore.preferences.core.Preferences;
import androidx.datastore.preferences.core.PreferencesFactory;
import androidx.datastore.preferences.core.PreferencesKeys;

import kotlin.Unit;

import org.junit.Test;

public class StoreUpdaterTest {
    @Test
    public void invokingStoresTheValueUnderItsKey() {
        Preferences.Key<Double> wallet = PreferencesKeys.doubleKey("wallet");
        MutablePreferences preferences = PreferencesFactory.createMutable();
        // The third constructor argument and the second invoke argument are null here.
        assertEquals(Unit.INSTANCE, new StoreUpdater(wallet, 2.5, null).invoke(preferences, null));
        // A delta of 0 demands the exact stored double.
        assertEquals(2.5, preferences.get(wallet), 0);
    }
}
