/*
 * Checks that getSharedPreferencesDataStore2 gives back one DataStore per context, and that a
 * string written through edit reads back from its data flow.
 */
package prefs

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import org.robolectric.RuntimeEnvironment
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SharedPreferencesStoreTest {
    @Test
    fun dataStoreKeepsWrittenValue() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        val store = getSharedPreferencesDataStore2(context)
        // The same instance is required here, not merely an equal one.
        assertSame(store, getSharedPreferencesDataStore2(context))
        val key = stringPreferencesKey("flutter.name")
        store.edit { it[key] = "value" }
        // first() takes the current snapshot, which already holds the value because edit suspends
        // until the write completes.
        assertEquals("value", store.data.first()[key])
    }
}
