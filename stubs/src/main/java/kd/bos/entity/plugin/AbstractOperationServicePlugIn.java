// Stand-in for the host platform's operation plug-in (not rebuilt): the operation service runs the plug-ins the
// entity's metadata lists for an operation ("opPlugins": {key: [classes]}) before the operation's effect.
package kd.bos.entity.plugin;

import kd.bos.entity.plugin.args.BeforeOperationArgs;

public abstract class AbstractOperationServicePlugIn {
    /** Before the operation's effect: a plug-in may cancel it with a message. */
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }
}
