// Stand-in for the host platform's operation plug-in (not rebuilt): the operation service runs the plug-ins the
// entity's metadata lists for an operation ("opPlugins": {key: [classes]}) before the operation's effect.
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {
    private OperateOption option;

    /** The options the operation was called with. */
    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    /** Before the operation's effect: a plug-in may cancel it with a message. */
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    /** In the operation's transaction, before the effect of its type: a plug-in writes its own changes. */
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }
}
