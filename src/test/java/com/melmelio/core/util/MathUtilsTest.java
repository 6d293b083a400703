package com.melmelio.core.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MathUtilsTest
{
    @Test
    public void slidersAndMeshValuesMapBackToThemselves()
    {
        // Written from a slider and read back from the node's status (TelinkMeshController ranges)
        for (int progress = 0; progress <= 100; progress++) {
            assertEquals(progress, MathUtils.valueToProgress(MathUtils.progressToValue(progress, 1, 127), 1, 127));
            assertEquals(progress, MathUtils.valueToProgress(MathUtils.progressToValue(progress, 0, 127), 0, 127));
        }
        // A coarser range: each device value survives the slider
        for (int value = 10; value <= 100; value++) {
            assertEquals(value, MathUtils.progressToValue(MathUtils.valueToProgress(value, 10, 100), 10, 100));
        }
    }
}
