/*
 * Models a mutable tree of arbitrary values with parent back-links, for walking siblings,
 * ancestors and descendants. append and remove keep a child's parent link in step with the
 * children list, and next, prev and index rely on that. A root counts as its own only sibling.
 */
package org.fentefen

/**
 * Tree node holding a value, linked to its parent and its children.
 */
class TreeNode implements Serializable {
    private static final long serialVersionUID = 1L

    TreeNode parent
    List<TreeNode> children = []
    Object value

    TreeNode(Object value) {
        this.value = value
    }

    boolean append(TreeNode child) {
        // Set before adding so the child can reach its siblings.
        child.parent = this
        children.add(child)
    }

    boolean remove(TreeNode child) {
        child.parent = null
        children.remove(child)
    }

    List<TreeNode> siblingsAndSelf() {
        def siblings = parent?.children
        if (!siblings) { siblings = [this] }
        return siblings
    }

    TreeNode next() {
        def siblings = siblingsAndSelf()
        // On the last sibling this reads past the end, which a Groovy list answers with null.
        siblings[index() + 1]
    }

    TreeNode prev() {
        def siblings = siblingsAndSelf()
        Integer myindex = index()
        return myindex > 0 ? siblings[myindex - 1] : null
    }

    TreeNode closest(Closure test) {
        TreeNode node = this
        while (node != null) {
            // Applied to values, not nodes; any Groovy-truthy result stops the upward walk.
            def res = test.call(node.value)
            if (res) { return node }
            node = node.parent
        }
        null
    }

    int index() {
        def siblings = siblingsAndSelf()
        for (def i = 0; i < siblings.size(); i++) {
            if (siblings[i] == this) { return i }
        }
        // Reached when a node's parent link was set without using append.
        throw new RuntimeException('This shouldn\'t happen unless the tree structure is messed')
    }

    List<TreeNode> depthFirst() {
        List ret = [this]
        ret.addAll(this.depthFirstRest())
        return ret
    }

    // all descendants in pre-order, without this node itself
    private List<TreeNode> depthFirstRest() {
        List<TreeNode> ret = []
        for (child in children) {
            ret.add(child)
            // Recursion gives pre-order: each child precedes its own subtree.
            ret.addAll(child.depthFirstRest())
        }
        return ret
    }

    String toString() {
        return 'TreeNode[value=' + value + ']'
    }
}
