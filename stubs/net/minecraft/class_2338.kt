// Stand-in for Minecraft's block position (intermediary name class_2338), for builds, runs and
// tests outside a game; kept out of the mod's jar.
package net.minecraft

class class_2338(private val x: Int, private val y: Int, private val z: Int) {
    fun method_10263(): Int = x
    fun method_10264(): Int = y
    fun method_10260(): Int = z

    override fun toString(): String = "BlockPos{x=$x, y=$y, z=$z}"
}
