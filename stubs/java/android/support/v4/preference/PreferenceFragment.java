// Stand-in for android.support.v4.preference.PreferenceFragment (not served): hands on to the served
// com.github.machinarius.preferencefragment.PreferenceFragment, which has every member SettingsFragment calls.
package android.support.v4.preference;

public abstract class PreferenceFragment extends com.github.machinarius.preferencefragment.PreferenceFragment {
}
