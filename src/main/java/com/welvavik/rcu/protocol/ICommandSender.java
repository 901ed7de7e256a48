/*
 * Operations that a command uses to send remote-control input: pointer motion, key events,
 * scrolling, URLs and text.
 */
package com.welvavik.rcu.protocol;

import com.google.anymote.Key;

public interface ICommandSender {
    
    public void moveRelative(int deltaX, int deltaY);
    
    public void keyPress(Key.Code key);
    
    public void scroll(int horizontal, int vertical);
    
    public void flingUrl(String url);
    
    public void string(String text);
    
    public void key(Key.Code key, Key.Action part);
    
}
