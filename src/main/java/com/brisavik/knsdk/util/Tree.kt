/*
 * A binary tree as BitmapAtlas walks it: a root, and nodes with a value and two children.
 */
package com.brisavik.knsdk.util

class Tree<T> {
    var root: TreeNode<T>? = null
}

class TreeNode<T>(val value: T) {
    var left: TreeNode<T>? = null
    var right: TreeNode<T>? = null
}
