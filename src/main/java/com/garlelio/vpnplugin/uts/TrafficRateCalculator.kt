/*
 * Turns successive cumulative tunnel byte counters into download and upload rates. Each call to
 * sample is paired with the call before it and then becomes the new reference, so samples must
 * arrive in time order. reset drops the reference, so the next sample returns zero.
 */
package com.garlelio.vpnplugin.uts

import com.garlelio.vpnplugin.engine.TunnelCounters

/**
 * 流量速率计算：stateful counter ledger，同一隧道内相邻采样配对计算，跨断开硬断开。
 */
internal class TrafficRateCalculator {
    private var previous: TunnelCounters? = null
    private var previousAt = 0L
    private var generation = -1L

    fun reset() {
        previous = null
    }

    /**
     * 采样并计算速率。
     * - 首次采样：下载=上传=0
     * - generation/epoch 变化、采样间隔不为正或 counter 回退：下载=上传=0（硬断开）
     * - 相邻采样：速率=delta*1000/间隔毫秒数
     */
    fun sample(id: Long, counters: TunnelCounters, elapsedMs: Long): Pair<Double, Double> {
        val result = when {
            previous == null ||
                generation != id ||
                previous?.epoch != counters.epoch ->
                0.0 to 0.0

            elapsedMs - previousAt <= 0L ->
                0.0 to 0.0

            counters.receivedBytes < previous!!.receivedBytes || counters.transmittedBytes < previous!!.transmittedBytes ->
                0.0 to 0.0

            else -> {
                // Example: received bytes going from 1000 to 6000 while elapsedMs goes from 2000
                // to 4000 gives 5000*1000/2000 = 2500 bytes per second.
                val elapsed = elapsedMs - previousAt
                (counters.receivedBytes - previous!!.receivedBytes) * 1000.0 / elapsed.toDouble() to
                    (counters.transmittedBytes - previous!!.transmittedBytes) * 1000.0 / elapsed.toDouble()
            }
        }
        // The reference is replaced even when the result was zero, so a break or a counter
        // rollback costs only one sample.
        previous = counters
        previousAt = elapsedMs
        generation = id
        return result
    }
}
