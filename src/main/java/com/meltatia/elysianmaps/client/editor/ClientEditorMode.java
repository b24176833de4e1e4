/*
 * Names the three client editor modes, with NONE meaning no editor.
 */
package com.meltatia.elysianmaps.client.editor;

public enum ClientEditorMode {
	NONE,
	CLAIMS,
	ROADS
}
