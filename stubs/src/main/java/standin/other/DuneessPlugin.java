/* Stand-in for the duneess plugin (not the real one): its own executor answers /duneess and /exchange with one line naming the command and its arguments. */
package standin.other;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public final class DuneessPlugin extends JavaPlugin {
    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        sender.sendMessage("duneess ran /" + command.getName() + (args.length == 0 ? "" : " " + String.join(" ", args)));
        return true;
    }
}
