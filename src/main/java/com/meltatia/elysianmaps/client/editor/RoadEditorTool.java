/*
 * Names the two road editor tools, DRAW and EDIT.
 */
package com.meltatia.elysianmaps.client.editor;

public enum RoadEditorTool {
	DRAW,
	EDIT
}
