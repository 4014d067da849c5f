/*
 * Declares the Preferences DataStore named "FlutterSharedPreferences" through the delegate, and
 * the function hands it out for a given context.
 */
package prefs

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

private val Context.sharedPreferencesDataStore by preferencesDataStore(name = "FlutterSharedPreferences")

fun getSharedPreferencesDataStore2(context: Context): DataStore<Preferences> {
  return context.sharedPreferencesDataStore
}
