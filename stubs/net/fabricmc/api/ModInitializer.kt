// Stand-in for the Fabric loader's entrypoint interface; kept out of the mod's jar.
package net.fabricmc.api

interface ModInitializer {
    fun onInitialize()
}
