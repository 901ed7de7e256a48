/*
 * Command objects run by being handed an ICommandSender that carries out their remote-control
 * actions.
 */
package com.welvavik.rcu.protocol;

public interface Command {
    
    public void execute(ICommandSender sender);
    
}
