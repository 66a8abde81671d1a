package net.quatalor.shariah;

/**
 * Closes dialog 3 and shows dialog 2 with only the item's title and description; every other info
 * field is set to empty.
 */
final class Audio609064$18 implements Runnable {
	final Audio609064 activity;
	
	final AudioItem item;
	
	Audio609064$18( Audio609064 activity, AudioItem item ) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog( 3 );
		Audio609064.access$5400( activity );
		Audio609064.access$5600( activity );
		activity.infoTitle = item.title;
		activity.infoText = "";
		activity.infoSubtitle = "";
		activity.infoExtra = "";
		activity.infoNote = "";
		activity.infoDescription = item.description;
		Audio609064.access$5100( activity );
		activity.infoDialogShown = true;
		activity.showDialog( 2 );
	}
}
