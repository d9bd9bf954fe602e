/*
 * Starts MainActivity and checks that each of its five platform channels answers an unknown method
 * as not implemented, and that the bridge reports its native local-AI library as available.
 */
package com.cyritro.sleep_app;

import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void everyChannelAnswers() {
    MainActivity activity = Dart.start().get();
    for (String channel : new String[] {"cyritro/voice-assets", "cyritro/speech-model", "cyritro/local-ai", "cyritro/download", "cyritro/export"}) {
      assertTrue(channel, Dart.call(activity, channel, "unknown", Map.of("task", DownloadServiceTest.TASK)).missing);
    }
    assertTrue(activity.localAiBridge.nativeAvailable);
  }
}
