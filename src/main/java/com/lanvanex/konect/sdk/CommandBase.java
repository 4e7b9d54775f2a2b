package com.lanvanex.konect.sdk;

/**
 * A unit of work run by CommandQueue on its worker thread.
 */
abstract class CommandBase {

    protected abstract void onExecute();
}
