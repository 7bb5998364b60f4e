/*
 * Builds a tree of menu nodes in which each node owns an icon view (NodeView) and a horizontal
 * container holding its children's views. Adding a child therefore also places the child's view in
 * the parent's layout. Each node also keeps tables over all its descendants, one by item id and
 * one by group id. These are updated by walking up the parent links on every add and remove, so
 * findById, setGroupEnabled and setGroupVisible on an upper node reach nodes at any depth. Icon
 * clicks go to the NodeClickListener that the parent held when the child was created.
 */
package jp.co.welrirel.xmdf.xmdfng.menu;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * メニュートリーのノード
 */
class MenuNode {
	/**
	 * グループのデフォルト値
	 */
	public final static int DEFAULT_GROUP_ID = 0;

	/**
	 * 表示順のデフォルト値
	 */
	private final static int DEFAULT_ORDER = 0;

	/**
	 * LinearLayout生成用のLayoutParams
	 */
	private static final LinearLayout.LayoutParams WRAP_PARAMS = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

	/**
	 * One shared instance serves every icon view, centering the icon vertically inside its
	 * NodeView.
	 */
	private static final LinearLayout.LayoutParams WRAP_CENTERED_PARAMS = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT) {
		{
			gravity = Gravity.CENTER_VERTICAL;
		}
	};

	// コンテキスト
	private Context context;

	// 親ノード
	private MenuNode parent;

	// 下層ノードのViewを持つViewGroup
	private LinearLayout container;

	// アイコンを持つView
	private NodeView nodeView;

	// ノードのクリックイベントを伝えるリスナー
	private NodeClickListener clickListener;

	// 下層ノード
	private HashMap<Integer, MenuNode> children = new HashMap<Integer, MenuNode>();

	// 階層に関わらず全下層ノードのリスト アイテムID -> ノード
	private HashMap<Integer, MenuNode> descendants = new HashMap<Integer, MenuNode>();

	// 下層ノードをグループごとに分類した表
	private HashMap<Integer, ArrayList<MenuNode>> childrenByGroup = new HashMap<Integer, ArrayList<MenuNode>>();

	// グループ ID
	private int groupId;

	// ノードID
	private int itemId;

	// 表示順
	private int order;

	// ノードの階層の深さ 0は最上位
	private int depth = 0;

	// アイコンのリソースID
	private int iconResId;

	/**
	 * Horizontal row holding one node's icon; the root's NodeView stays empty because its
	 * constructor returns before creating the icon.
	 */
	private class NodeView extends LinearLayout {

		// クリック許可・拒否
		private boolean enabled = true;

		// アイコンを持つView
		private ImageView iconView;

		// 制御対象ノード
		private MenuNode node;

		/**
		 * コンストラクタ
		 */
		private NodeView(Context context, MenuNode node) {
			super(context.getApplicationContext());

			this.node = node;

			// The root node is not displayed, so its view gets no icon, click listener or layout
			// params.
			if (node.getParent() == null) {
				// Rootノードは表示しない
				return;
			}

			this.iconView = new ImageView(getContext());
			this.setOrientation(LinearLayout.HORIZONTAL);
			this.setPadding(0, 0, 0, 0);
			this.setLayoutParams(WRAP_PARAMS);
			this.setFocusable(true);

			// アイコンView
			iconView.setImageResource(iconResId);
			iconView.setClickable(true);
			iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			iconView.setFocusableInTouchMode(false);
			// The listener field is already set at this point because field initializers run
			// before this constructor body.
			iconView.setOnClickListener(iconClickListener);
			// Replaces the image set above and hides the icon entirely when the node's resource id
			// is 0.
			updateIcon();

			LinearLayout.LayoutParams iconViewLayout = WRAP_CENTERED_PARAMS;

			this.addView(iconView, iconViewLayout);
		}

		/**
		 * このView制御対象のノードを返す
		 */
		private MenuNode getNode() {
			return node;
		}

		void setClickEnabled(boolean enabled) {
			// Changes both the flag checked by the click listener and the view's own enabled
			// state, so a disabled icon reports no clicks.
			this.enabled = enabled;
			iconView.setEnabled(enabled);
		}

		/**
		 * アイコンを表示する
		 */
		void updateIcon() {
			if (node.getIconResId() != 0) {
				iconView.setImageResource(node.getIconResId());
				iconView.setVisibility(VISIBLE);
			} else {
				iconView.setImageResource(0);
				iconView.setVisibility(GONE);
			}
		}

		// クリックイベント
		private OnClickListener iconClickListener = new OnClickListener() {
			public void onClick(View v) {
				// A click on a disabled node is swallowed without notifying anyone. The listener
				// is read from the outer node at click time, so a later setClickListener on that
				// same node takes effect.
				if (enabled) {
					if (MenuNode.this.clickListener != null) {
						MenuNode.this.clickListener.onNodeClick(getNode());
					}

					iconView.setPressed(false);
				}
			}
		};
	}

	/**
	 * コンストラクタ
	 */
	MenuNode(Context context, MenuNode parent, int groupId, int itemId,
			int order, int iconResId) {

		this.context = context.getApplicationContext();
		this.parent = parent;
		this.groupId = groupId;
		this.itemId = itemId;
		this.order = order;
		this.iconResId = iconResId;

		if (parent != null) {
			// Depth counts the steps from the root: the root is 0, its children 1 and its
			// grandchildren 2.
			this.depth = parent.getDepth() + 1;
		}

		// Built after iconResId and parent are assigned because the NodeView constructor reads
		// both.
		nodeView = new NodeView(this.context, this);

		// コンテナ
		container = new LinearLayout(this.context);
		container.setOrientation(LinearLayout.HORIZONTAL);
	}

	/**
	 * 指定グループに属する全下層ノードを登録する
	 */
	private void registerGroupChild(int groupId, MenuNode menuItem) {
		// The list for a group is created the first time that group is used.
		ArrayList<MenuNode> items = childrenByGroup.get(groupId);

		if (items == null) {
			items = new ArrayList<MenuNode>();
			childrenByGroup.put(groupId, items);
		}
		items.add(menuItem);

		// Recurses upward so every ancestor, not only the parent, lists the node under its group;
		// setGroupEnabled on the root therefore reaches nodes at any depth.
		if (parent != null) {
			parent.registerGroupChild(groupId, menuItem);
		}
	}

	/**
	 * 子ノードを生成する
	 * 
	 * @param groupId
	 *            グループID
	 * @param itemId
	 *            ノードID
	 * @param order
	 *            表示順
	 * @param iconResId
	 *            ノードのアイコンのリソースID
	 */
	private MenuNode createChild(int groupId, int itemId, int order,
			int iconResId) {
		MenuNode item = new MenuNode(context, this, groupId, itemId, order,
				iconResId);
		// Map登録
		children.put(item.itemId, item);

		// Registers the id and group in this node and all its ancestors before placing the view
		// and passing on the listener.
		registerDescendant(item.itemId, item);
		registerGroupChild(groupId, item);
		container.addView(item.getNodeView(), findInsertIndex(order));
		// The child copies the listener current at this moment, so a listener set on this node
		// later does not reach children already created; set it before adding children.
		item.setClickListener(clickListener);

		return item;
	}

	/**
	 * 配下のノードリストに登録する IDがあったら無いものとみなす
	 * 
	 * @param itemId
	 * @param node
	 */
	private void registerDescendant(int itemId, MenuNode node) {
		// An id already present is treated as ambiguous and dropped instead of overwritten. A
		// second node with id 7 removes the entry and a third adds it back. Each ancestor toggles
		// on its own, which is why findById falls back to a recursive search when an id is missing
		// here.
		if (descendants.containsKey(itemId)) {
			// すでに下層にある場合NG
			descendants.remove(itemId);
		} else {
			descendants.put(itemId, node);
		}

		if (parent != null) {
			parent.registerDescendant(itemId, node);
		}
	}

	/**
	 * 末尾のViewから順にorderを調べ、指定のorder以下のViewの直後を挿入位置とする。
	 * 
	 * @param order
	 */
	private int findInsertIndex(int order) {
		if (container.getChildCount() == 0) {
			return 0;
		}

		// Scans from the end for the last child whose order is not greater than the new one. For
		// orders 1, 3, 3, 5 and a new order 3 it stops at i = 3 and inserts after both 3s, so
		// equal orders keep insertion order. A new order 0 falls through to index 0.
		for (int i = container.getChildCount(); i > 0; i--) {
			// The cast holds because createChild adds only NodeViews to this container.
			NodeView view = (NodeView) container.getChildAt(i - 1);

			if (view.getNode().getOrder() <= order) {
				return i;
			}
		}

		return 0;
	}

	// ===========================public===========================

	/**
	 * アイテムを追加する(インターフェース)
	 */
	public MenuNode addChild(int groupId, int itemId, int order, int iconResId) {
		return createChild(groupId, itemId, order, iconResId);
	}

	/**
	 * 指定のアイテムIDを持つMenuItemを取得する(インターフェース)
	 */
	public MenuNode findById(int itemId) {
		MenuNode item = null;
		// A node with no children has no descendants, so the lookup returns null without touching
		// the tables.
		if (getChildCount() != 0) {
			item = children.get(itemId);

			if (item == null) {
				// Only ids registered once below this node are in descendants; duplicated ids are
				// missing and are handled by the search below.
				item = descendants.get(itemId);

				if (item == null) {
					// Depth-first search through each child in HashMap order; with duplicate ids,
					// the node found depends on that iteration order.
					Set<Integer> keys = children.keySet();
					Iterator<Integer> it = keys.iterator();
					while (it.hasNext()) {
						MenuNode child = children.get(it.next());
						item = child.findById(itemId);

						if (item != null) {
							return item;
						}
					}
					return null;
				} else {
					return item;
				}
			} else {
				return item;
			}
		}
		return item;
	}

	/** 子の数を取得する(インターフェース) */
	public int getChildCount() {
		return children.size();
	}

	/** グループIDを取得する(インターフェース) */
	public int getGroupId() {
		return groupId;
	}

	/** ノードの階層の深さを取得 */
	int getDepth() {
		return depth;
	}

	/** アイコンのリソースIDを取得 */
	int getIconResId() {
		return iconResId;
	}

	/** ノードIDを取得する(インターフェース) */
	public int getItemId() {
		return itemId;
	}

	/** ノードを操作対象のViewを取得する */
	NodeView getNodeView() {
		return nodeView;
	}

	/** 表示順を取得する(インターフェース) */
	public int getOrder() {
		return order;
	}

	/** 親のノードを取得する(NodeView) */
	MenuNode getParent() {
		if (parent != null) {
			return parent;
		} else {
			return null;
		}

	}

	/** 下層ノードを持つコンテナを取得する */
	LinearLayout getContainer() {
		// Returns null rather than an empty layout, so callers can tell a node without child views
		// by checking for null.
		if (container.getChildCount() != 0) {
			return container;
		} else {
			return null;
		}
	}

	/**
	 * ノードのクリックを受け取るリスナー
	 */
	interface NodeClickListener {
		public void onNodeClick(MenuNode node);
	}

	/**
	 * ノードを削除する(インターフェース)
	 */
	public void removeChild(int itemId) {
		// Only direct children are removed here; the ids of deeper nodes are ignored.
		if (children.containsKey(itemId)) {
			MenuNode removed = children.get(itemId);
			NodeView node = removed.getNodeView();
			container.removeView(node);
			children.remove(itemId);
			// Starts at this node and climbs to the root, because every one of those nodes
			// registered the removed node and its subtree.
			for (MenuNode n = this; n != null; n = n.parent) {
				n.unregisterDescendant(removed);
			}
		}
	}

	/**
	 * 指定ノードとその下層ノードを、このノードの一覧から外す
	 */
	private void unregisterDescendant(MenuNode node) {
		// Removes the id entry only when it points at this exact node, so an entry belonging to
		// another node with the same id is kept.
		if (descendants.get(node.itemId) == node) {
			descendants.remove(node.itemId);
		}
		ArrayList<MenuNode> items = childrenByGroup.get(node.groupId);
		if (items != null) {
			items.remove(node);
		}
		// Recurses into the removed node's own children, whose entries were also registered in
		// every ancestor.
		for (MenuNode child : node.children.values()) {
			unregisterDescendant(child);
		}
	}

	/**
	 * ノードの有効 無効を設定する(インターフェース)
	 */
	public void setItemEnabled(boolean enabled) {
		nodeView.setClickEnabled(enabled);
	}

	/**
	 * グループの有効 無効を設定する(インターフェース)
	 */
	public void setGroupEnabled(int groupId, boolean enabled) {
		// Uses the group table, so every node of the group below this one is affected at any
		// depth, not only the direct children.
		ArrayList<MenuNode> items = childrenByGroup.get(groupId);
		if (items == null) {
			return;
		}

		for (int i = 0; i < items.size(); i++) {
			MenuNode item = items.get(i);
			item.setItemEnabled(enabled);
		}
	}

	/**
	 * グループの表示非表示を設定する(インターフェース)
	 */
	public void setGroupVisible(int groupId, boolean visible) {
		ArrayList<MenuNode> items = childrenByGroup.get(groupId);
		if (items == null) {
			return;
		}

		for (int i = 0; i < items.size(); i++) {
			MenuNode item = items.get(i);
			item.setVisible(visible);
		}
	}

	/**
	 * ノードがクリックされたときに呼び出されるリスナーを設定する
	 */
	void setClickListener(NodeClickListener clickListener) {
		this.clickListener = clickListener;
	}

	/**
	 * 表示・非表示を設定する(インターフェース)
	 */
	public void setVisible(boolean visible) {
		// Only this node's icon view changes; the container holding its children is a separate
		// view.
		if (visible) {
			nodeView.setVisibility(View.VISIBLE);
		} else {
			nodeView.setVisibility(View.GONE);
		}
	}

	/**
	 * アイコンIDを設定する(インターフェース)
	 */
	public void setIconResId(int iconResId) {
		// updateIcon reads iconResId back from the node, so the field must be set first.
		this.iconResId = iconResId;
		nodeView.updateIcon();
	}
}
