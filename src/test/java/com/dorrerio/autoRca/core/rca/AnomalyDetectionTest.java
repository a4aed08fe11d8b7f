package com.dorrerio.autoRca.core.rca;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import Cav.ML.Utility.fetch.resJson.SampleData;

import com.dorrerio.autoRca.Scene;
import com.dorrerio.autoRca.constants.Constants;
import com.dorrerio.autoRca.core.helper.Helper;
import com.dorrerio.autoRca.core.knowledgebase.MetricCache;
import com.dorrerio.autoRca.utility.PeakMetric;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Spike and flatness detection through Nearest, on the scene's samples and on given ones. */
class AnomalyDetectionTest {
  static final long T0 = 1710498000000L; // 03/15/2024 10:20:00, the CPU spike on AppServer1
  static final long MINUTE = 60_000L;
  static Scene scene;
  static Constants constants;

  @BeforeAll
  static void loadScene() throws Exception {
    scene = new Scene();
    constants = scene.init();
  }

  /** One sample a minute from start. */
  static ArrayList<SampleData> samples(long start, double... values) {
    ArrayList<SampleData> samples = new ArrayList<>();
    for (int i = 0; i < values.length; i++)
      samples.add(new SampleData(values[i], start + i * MINUTE, ""));
    return samples;
  }

  @Test
  void theNearestAnomalyStartsTheLastRunOfOutliersUpToTheReferenceTime() {
    Nearest nearest = new Nearest();
    ArrayList<SampleData> data = samples(T0, new double[12]);
    long reference = T0 + 8 * MINUTE;
    assertEquals(8, nearest.getnearestourtliers(data, new ArrayList<>(List.of(2, 3, 4, 8, 10)), reference, -1L, -1));
    assertEquals(2, nearest.getnearestourtliers(data, new ArrayList<>(List.of(2, 3, 4)), reference, -1L, -1));
    // with a 5 minute window: outliers up to a minute after the reference count, older ones and those before the cutoff do not
    assertEquals(-1, nearest.getnearestourtliers(data, new ArrayList<>(List.of(2, 3)), reference, T0, 5));
    assertEquals(9, nearest.getnearestourtliers(data, new ArrayList<>(List.of(6, 7, 9)), reference, T0, 5));
    assertEquals(7, nearest.getnearestourtliers(data, new ArrayList<>(List.of(6, 7)), reference, T0 + 7 * MINUTE, 5));
  }

  @Test
  void aSpikeIsFoundOnTheAlertedServerAndNoneOnAFlatOne() {
    MetricCache.init(T0, T0);
    PeakMetric spike = Helper.checkAnomaly("CPU Stats:CPU Utilization", "AppTier-blue>AppServer1>jvm1", T0, scene.dcIp, constants, 1, 0);
    assertEquals(T0, spike.data.getTimeStampMillis());
    assertEquals(95, spike.data.getGraphVal(), 2);
    assertNull(Helper.checkAnomaly("CPU Stats:CPU Utilization", "AppTier-blue>AppServer2>jvm1", T0, scene.dcIp, constants, 1, 0));
  }

  @Test
  void flatnessIsARunOfAtLeastNValuesAtTheResourceThreshold() {
    Nearest nearest = new Nearest();
    // the first sample lies before the detection window (10 minutes back); the index counts it
    ArrayList<SampleData> flat = samples(T0 - 15 * MINUTE, 99, 50, 50, 50, 50, 50, 50, 95, 96, 97, 50);
    assertEquals(7, nearest.getFlatness(flat, "10108_3", "AppTier-blue>AppServer1>jvm1", "03/15/2024 10:20:00", scene.dcIp, constants, T0, -1L));
    ArrayList<SampleData> shortRun = samples(T0 - 15 * MINUTE, 99, 50, 50, 50, 50, 50, 50, 95, 96, 50, 97);
    assertEquals(-1, nearest.getFlatness(shortRun, "10108_3", "AppTier-blue>AppServer1>jvm1", "03/15/2024 10:20:00", scene.dcIp, constants, T0, -1L));
  }
}
