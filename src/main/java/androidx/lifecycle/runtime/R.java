package androidx.lifecycle.runtime;

/** The library-owned {@code R.id} fields this subset needs. */
public final class R {

	/** Resource identifiers used by this library. */
	public static final class id {

		private id()
		{
		}

		/** Marker identifier tagging a root view with its {@link LifecycleOwner}. */
		public static int view_tree_lifecycle_owner = 2131034525;
	}

	private R()
	{
	}
}
