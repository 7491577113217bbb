/* Stand-in for the dunecore plugin (not the real one): its own executor answers /dune with one line naming the command and its arguments. */
package standin.other;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public final class DunecorePlugin extends JavaPlugin {
    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        sender.sendMessage("dunecore ran /" + command.getName() + (args.length == 0 ? "" : " " + String.join(" ", args)));
        return true;
    }
}
