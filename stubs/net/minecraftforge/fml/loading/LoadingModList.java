// Stand-in for Forge's LoadingModList (not served by any registry): the mod files of this boot.
// A mod's id is its file name less ".jar".
package net.minecraftforge.fml.loading;

import java.util.List;

import net.minecraftforge.fml.loading.moddiscovery.ModFile;
import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;

public class LoadingModList {
    private static LoadingModList instance;

    private final List<ModFileInfo> modFiles;

    private LoadingModList(List<ModFileInfo> modFiles) {
        this.modFiles = modFiles;
    }

    public static LoadingModList of(List<ModFile> files) {
        instance = new LoadingModList(files.stream().map(ModFileInfo::new).toList());
        return instance;
    }

    public static LoadingModList get() {
        return instance;
    }

    public List<ModFileInfo> getModFiles() {
        return modFiles;
    }

    public ModFileInfo getModFileById(String modId) {
        for (ModFileInfo info : modFiles) {
            String name = info.getFile().getFilePath().getFileName().toString();
            if (name.equals(modId) || name.equals(modId + ".jar")) {
                return info;
            }
        }
        return null;
    }
}
