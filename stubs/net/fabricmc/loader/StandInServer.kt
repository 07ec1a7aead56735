// Stand-in for the Fabric loader and the server, doing the host's part and no more: it starts each
// `main` entrypoint named in fabric.mod.json on the classpath, then runs until it reads "stop" or
// its input ends, and exits. Kept out of the mod's jar.
@file:JvmName("StandInServer")

package net.fabricmc.loader

import com.google.gson.JsonParser
import net.fabricmc.api.ModInitializer
import kotlin.system.exitProcess

fun main() {
    val loader = Thread.currentThread().contextClassLoader
    for (modJson in loader.getResources("fabric.mod.json")) {
        val entrypoints = modJson.openStream().reader().use { JsonParser.parseReader(it) }
            .asJsonObject.getAsJsonObject("entrypoints")?.getAsJsonArray("main") ?: continue
        for (entrypoint in entrypoints) {
            val initializer = Class.forName(entrypoint.asString, true, loader).getDeclaredConstructor().newInstance()
            (initializer as ModInitializer).onInitialize()
        }
    }
    println("Server started; type \"stop\" to stop it.")
    while (true) {
        val line = readlnOrNull() ?: break
        if (line.trim() == "stop") break
    }
    exitProcess(0)
}
