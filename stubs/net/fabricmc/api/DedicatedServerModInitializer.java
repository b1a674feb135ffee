// Stand-in for Fabric Loader's server entrypoint type (Fabric Loader can't be had here).
package net.fabricmc.api;

public interface DedicatedServerModInitializer {
    void onInitializeServer();
}
