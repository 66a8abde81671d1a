package net.quatalor.shariah;

/**
 * When the details arrive, closes dialog 3, fills the activity's info fields and then shows dialog
 * 2.
 */
final class Audio609064$17 implements DetailsCallback {
	final Audio609064 activity;
	
	final AudioItem item;
	
	Audio609064$17( Audio609064 activity, AudioItem item ) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onDetailsLoaded( TrackDetails details ) {
		activity.removeDialog( 3 );
		Audio609064.access$5400( activity );
		activity.infoTitle = item.title;
		// Null details leave the text fields empty rather than null.
		if ( details != null ) {
			activity.infoText = details.text;
			activity.infoSubtitle = details.subtitle;
			activity.infoExtra = details.extra;
		} else {
			activity.infoText = "";
			activity.infoSubtitle = "";
			activity.infoExtra = "";
		}
		activity.infoNote = "";
		activity.infoDescription = item.description;
		Audio609064.access$5100( activity );
		// The flag is set before dialog 2 is shown.
		activity.infoDialogShown = true;
		Audio609064.access$5600( activity );
		activity.showDialog( 2 );
	}
}
