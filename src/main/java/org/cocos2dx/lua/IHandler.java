package org.cocos2dx.lua;

/**
 * One call of the engine's Lua code, run by AppInterface under its name.
 */
interface IHandler {
	/**
	 * The returned text is what call answers; throwing makes call answer "".
	 */
	String handle(AppInterface appInterface, String obj, String arg, String backcall) throws Exception;
}
