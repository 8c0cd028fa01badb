/*
 * Checks that TrafficRateCalculator turns two adjacent samples of one tunnel into per-second
 * rates, and answers zero whenever the previous sample cannot pair with the new one.
 */
package com.garlelio.vpnplugin.uts

import com.garlelio.vpnplugin.engine.TunnelCounters
import org.junit.Assert.assertEquals
import org.junit.Test

class TrafficRateCalculatorTest {
    private val calculator = TrafficRateCalculator()

    @Test
    fun ratesAdjacentSamplesOfOneTunnel() {
        assertEquals(0.0 to 0.0, calculator.sample(1, TunnelCounters(1_000, 400, epoch = 1), 10_000))
        // 1,500 and 400 more bytes over 500 ms give 3,000 and 800 per second.
        assertEquals(3_000.0 to 800.0, calculator.sample(1, TunnelCounters(2_500, 800, epoch = 1), 10_500))
    }

    @Test
    fun givesZeroAcrossBreaksThenPairsAgain() {
        calculator.sample(1, TunnelCounters(1_000, 400, epoch = 1), 10_000)
        // Another session generation, another CONNECTED epoch, no time passed, counters going back.
        assertEquals(0.0 to 0.0, calculator.sample(2, TunnelCounters(2_000, 500, epoch = 1), 11_000))
        assertEquals(0.0 to 0.0, calculator.sample(2, TunnelCounters(3_000, 600, epoch = 2), 12_000))
        assertEquals(0.0 to 0.0, calculator.sample(2, TunnelCounters(4_000, 700, epoch = 2), 12_000))
        // The counters going back (4,000 to 100) break the pair, yet this sample becomes the base
        // for the next one.
        assertEquals(0.0 to 0.0, calculator.sample(2, TunnelCounters(100, 800, epoch = 2), 13_000))
        // 100 more bytes each over 1,000 ms give 100 per second.
        assertEquals(100.0 to 100.0, calculator.sample(2, TunnelCounters(200, 900, epoch = 2), 14_000))
        calculator.reset()
        assertEquals(0.0 to 0.0, calculator.sample(2, TunnelCounters(300, 1_000, epoch = 2), 15_000))
    }
}
