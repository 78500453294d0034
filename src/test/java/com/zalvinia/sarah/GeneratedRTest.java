/*
 * Reflection checks that constants in hand-written R classes of other packages equal the
 * same-named constants in the app's generated R. assertSameValues() walks the public fields of the
 * hand-written class and returns how many it compared. With required false, names the generated
 * class lacks are skipped; with required true, they fail the test.
 */
package com.zalvinia.sarah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** The hand-written R classes hold fixed ids: the R that aapt generates must keep each of them. */
public class GeneratedRTest {

    @Test
    public void dataStringsKeepTheirIds() throws Exception {
        int checked = assertSameValues(com.zalvinia.sarah.data.R.string.class, R.string.class, false);
        // A lower bound on the number compared, so the test fails when most names stop matching
        // and the loop silently checks little.
        assertTrue("too few strings checked: " + checked, checked >= 233);
    }

    @Test
    public void cameraLayoutAndViewIdsKeepTheirIds() throws Exception {
        assertSameValues(com.dalrono.mobotixtest.R.layout.class, R.layout.class, true);
        assertSameValues(com.dalrono.mobotixtest.R.id.class, R.id.class, true);
    }

    /** Compares every field of the hand-written class that the generated one holds; all of them when required. */
    private static int assertSameValues(Class<?> fixed, Class<?> generated, boolean required) throws Exception {
        int checked = 0;
        for (Field field : fixed.getFields()) {
            Field same;
            try {
                same = generated.getField(field.getName());
            } catch (NoSuchFieldException e) {
                if (required) {
                    throw e;
                }
                continue;
            }
            // getInt(null) reads the static value. The field name is the failure message.
            assertEquals(field.getName(), field.getInt(null), same.getInt(null));
            checked++;
        }
        return checked;
    }
}
