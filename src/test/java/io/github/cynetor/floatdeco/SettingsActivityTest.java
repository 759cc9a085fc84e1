package io.github.cynetor.floatdeco;

import static org.junit.Assert.assertEquals;

import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void opensWithSavedValues() {
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(true, ((Switch) a.findViewById(R.id.switch_bottom_bar)).isChecked());
    }
}
