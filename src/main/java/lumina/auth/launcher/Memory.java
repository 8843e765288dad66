package lumina.auth.launcher;

import java.lang.management.ManagementFactory;

/** Оперативная память компьютера и объём heap для Minecraft. */
public final class Memory {

    private static final int MIN_HEAP_MB = 1024;

    private Memory() {
    }

    /** Физическая память компьютера, МБ. */
    public static int totalMb() {
        var os = (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        return (int) (os.getTotalMemorySize() / (1024 * 1024));
    }

    /** Heap для игры по объёму памяти: 2 ГБ на слабых машинах, до 6 ГБ на мощных. */
    public static int recommendedHeapMb() {
        int total = totalMb();
        if (total <= 6 * 1024) return 2048;
        if (total <= 12 * 1024) return 4096;
        return 6144;
    }

    /** Запрошенный heap в пределах того, что компьютер может дать: не меньше 1 ГБ и не больше 3/4 памяти. */
    public static int clampHeapMb(int mb) {
        int max = Math.max(MIN_HEAP_MB, totalMb() * 3 / 4);
        return Math.max(MIN_HEAP_MB, Math.min(mb, max));
    }
}
