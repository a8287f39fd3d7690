// Stand-in host: plays the part of Forge's launcher for the mod files in <gameDir>/mods. It sets
// the loader stand-ins, makes the game class loader, boots the real Mixin with this host's
// service (Mixin reads each manifest and calls the connectors), goes to the DEFAULT phase and
// runs the game stand-in through the game loader.
package standin.host;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.fml.loading.LoadingModList;
import net.minecraftforge.fml.loading.moddiscovery.ModFile;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.service.MixinService;

public final class Launcher {
    static {
        // The mods log through log4j-api; its simple logger prints INFO and up to the console.
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        System.setProperty("org.apache.logging.log4j.simplelog.level", "INFO");
        System.setProperty("org.apache.logging.log4j.simplelog.logFile", "system.out");
    }

    private Launcher() {}

    public static void main(String[] args) throws Throwable {
        int at = Arrays.asList(args).indexOf("--gameDir");
        if (at < 0 || at + 1 >= args.length) {
            System.err.println("usage: standin.host.Launcher --gameDir DIR");
            System.exit(2);
        }
        Path gameDir = Path.of(args[at + 1]);
        FMLPaths.loadAbsolutePaths(gameDir);

        List<ModFile> mods = new ArrayList<>();
        try (Stream<Path> files = Files.list(gameDir.resolve("mods"))) {
            for (Path file : files.filter(p -> Files.isDirectory(p) || p.toString().endsWith(".jar")).sorted().toList()) {
                mods.add(new ModFile(file));
            }
        }
        LoadingModList.of(mods);

        GameClassLoader gameLoader = new GameClassLoader(mods.stream().map(ModFile::getSecureJar).toList(), Launcher.class.getClassLoader());
        Thread.currentThread().setContextClassLoader(gameLoader);

        MixinBootstrap.init();
        HostMixinService service = (HostMixinService) MixinService.getService();
        gameLoader.transformer = service.transformer();
        MixinBootstrap.getPlatform().inject();
        service.gotoDefaultPhase();

        Class.forName("standin.game.Game", true, gameLoader).getMethod("main", String[].class).invoke(null, (Object) args);
    }
}
