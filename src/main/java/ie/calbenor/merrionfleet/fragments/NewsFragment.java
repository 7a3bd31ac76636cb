/*
 * Builds one news feed that mixes blog entries from the REST service with tweets from one account,
 * shown as cards in a staggered grid. onCreateView creates the grid and adapter, starts both
 * requests at once and returns the still-empty grid. Each callback turns its results into
 * AnnouncementModel items, adds them to the shared adapter and re-sorts with the comparator, so
 * whichever response arrives second is merged in date order. A tweet card opens the tweet link in
 * an external viewer, and a blog card opens AnnouncementInfoFragment with the entry id. Card
 * images are fetched off the UI thread and then loaded again, resized to the card width.
 */
package ie.calbenor.merrionfleet.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.etsy.android.grid.StaggeredGridView;
import com.squareup.picasso.Picasso;

import ie.calbenor.android.navigation.NestableFragment;
import ie.calbenor.merrionfleet.AppCore;
import ie.calbenor.merrionfleet.R;
import ie.calbenor.merrionfleet.activities.Main;
import ie.calbenor.merrionfleet.models.Tweet;
import ie.calbenor.merrionfleet.rest.RestService;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import roboguice.util.Ln;

public class NewsFragment extends NestableFragment {
	private final String TAG = NewsFragment.class.getSimpleName();

	/**
	 * One shape for both sources: blog items set announcementId, tweets set tweet to the status
	 * link, and getView and the click handler test tweet to tell them apart.
	 */
	private class AnnouncementModel {
		public String announcementId;
		public String imageUrl;
		public String tweet;
		public String text;
		public Date published;
	}

	// Newest first; entries without a date go last.
	public Comparator<AnnouncementModel> comparator = new Comparator<NewsFragment.AnnouncementModel>() {
		@Override
		public int compare(AnnouncementModel lhs, AnnouncementModel rhs) {
			// When both dates are null the pair compares equal, so their order is kept because
			// ArrayAdapter.sort uses a stable sort; a dated lhs against a null rhs gives -1,
			// putting the dated entry first.
			if(!((lhs.published == null) & (rhs.published == null))) {
				return lhs.published == null ? 1 : rhs.published == null ? -1 : rhs.published.compareTo(lhs.published);
			} else {
				return 0;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final StaggeredGridView gridView = new StaggeredGridView(getActivity());
		final NewsAdapter adapter = new NewsAdapter();

		gridView.setAdapter(adapter);
		adapter.clear();

		AppCore.getInstance().getRestService()
				.getBlogEntries(new Callback<List<RestService.BlogEntryResponse>>() {
					@Override
					public void success(List<RestService.BlogEntryResponse> result,
							Response response) {
						for (RestService.BlogEntryResponse r : result) {
							AnnouncementModel model = new AnnouncementModel();
							model.imageUrl = r.BlogEntry.photo_url;
							model.text = r.BlogEntry.title;
							model.announcementId = r.BlogEntry.id;
							model.published = r.BlogEntry.created;
							if (model.published != null) {
								Log.d("BlogEntry",
										model.text
												+ " "
												+ new SimpleDateFormat(
														"dd-MMM-yyyy")
														.format(model.published));
							} else {
								Log.d("BlogEntry", model.text + " null date");
							}
							adapter.add(model);
							// Sorting after every add keeps the grid ordered at each step, so n
							// results trigger n sorts.
							adapter.sort(comparator);
						}
					}

					@Override
					public void failure(RetrofitError retrofitError) {
						// TODO Handle.
					}
				});

		// If no token has been stored, the tweet request is made with null.
		String token = AppCore
				.getInstance()
				.getSharedPreferences().getString(AppCore.TWITTER_TOKEN, null);

		AppCore.getInstance().getTwitterService()
				.getTweets(token, "sample_cabs", new Callback<List<Tweet>>() {
					@Override
					public void success(List<Tweet> tweets, Response response) {
						for (Tweet t : tweets) {
							AnnouncementModel model = new AnnouncementModel();

							// Only the first media item is considered, and only when it is a
							// photo; otherwise imageUrl stays null and the card hides its image.
							if (t.extendedEntities != null
									&& t.extendedEntities.media != null
									&& !t.extendedEntities.media.isEmpty()
									&& t.extendedEntities.media.get(0).type
											.equals("photo")) {
								model.imageUrl = t.extendedEntities.media
										.get(0).mediaUrl;
							}

							model.text = t.text;
							// A non-null tweet link is what marks this item as a tweet for getView
							// and the click handler.
							model.tweet = "http://twitter.com/sample_cabs/status/"
									+ t.idStr;
							model.published = t.createdAt;
							if (model.published != null) {
								Log.d("TweetEntry",
										model.text
												+ " "
												+ new SimpleDateFormat(
														"dd-MMM-yyyy")
														.format(model.published));
							} else {
								Log.d("TweetEntry", model.text + " null date");
							}
							adapter.add(model);
							adapter.sort(comparator);
						}
					}

					@Override
					public void failure(RetrofitError retrofitError) {
						// Only the cause is logged; the feed still shows the blog entries.
						Ln.e("Retrofit error", retrofitError.getCause());
					}
				});

		return gridView;
	}

	/**
	 * Created with getActivity(), so it must be built while the fragment is attached; getView
	 * inflates card_layout itself instead of using the resource passed to super.
	 */
	private class NewsAdapter extends ArrayAdapter<AnnouncementModel> {

		public NewsAdapter() {
			super(getActivity(), R.layout.card_base_layout);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final AnnouncementModel entry = getItem(position);

			if (entry.imageUrl != null && !entry.imageUrl.startsWith("http://") && !entry.imageUrl.startsWith("https://")) {
				entry.imageUrl = "http://" + entry.imageUrl;
			}

			Log.d(TAG, "Inflating row: " + position);
			Log.d(TAG, entry.toString());
			// A new card is inflated on every call, and convertView is not reused.
			View card = ((LayoutInflater) getActivity().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE)).inflate(
					R.layout.card_layout, parent, false);

			card.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (entry.tweet != null && !entry.tweet.isEmpty()) {
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(entry.tweet));
						v.getContext().startActivity(i);
					} else {
						// The hosting activity must be Main, or this cast throws.
						Main main = (Main) getActivity();
						Bundle args = new Bundle();
						args.putString("announcement_id", entry.announcementId);
						AnnouncementInfoFragment fragment = new AnnouncementInfoFragment();
						fragment.setArguments(args);
						main.loadFragment(R.id.fragment_container, fragment,
								true);
					}
				}
			});

			TextView textView = (TextView) card.findViewById(R.id.title);
			final ImageView imageView = (ImageView) card
					.findViewById(R.id.image);

			// Blog titles and tweet text are rendered as HTML, so tags and entities in them are
			// interpreted.
			textView.setText(Html.fromHtml(entry.text));

			View tweetInd = card.findViewById(R.id.tweetIndicator);

			// The indicator's starting visibility comes from card_layout, and this code only ever
			// switches it on.
			if (entry.tweet != null && !entry.tweet.isEmpty())
				tweetInd.setVisibility(View.VISIBLE);

			if (entry.imageUrl != null) {
				// Picasso's get() blocks, so this first download runs in the background and is
				// used only to learn the image's aspect ratio.
				new AsyncTask<Void, Void, Bitmap>() {
					@Override
					protected Bitmap doInBackground(Void... params) {
						Bitmap bitmap = null;

						try {
							bitmap = Picasso.with(getActivity())
									.load(entry.imageUrl).get();
						} catch (IOException e) {
							Log.d(TAG, "Error loading image");
						}

						// getActivity() returns null once the fragment is detached, and in that
						// case no UI work is posted.
						if (bitmap != null && getActivity() != null
								&& imageView != null) {
							final Bitmap loaded = bitmap;
							// Loading into an ImageView has to happen on the UI thread, so the
							// resized load is posted there; the width is read there too, once the
							// card has been laid out.
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									final int imageWidth = imageView.getWidth();
									// Keeps the bitmap's aspect ratio at the view's width: a 1200
									// by 800 image in a 600-pixel-wide view is resized to 600 by
									// 400.
									final int imageHeight = imageWidth
											* loaded.getHeight() / loaded.getWidth();
									Picasso.with(getActivity())
											.load(entry.imageUrl)
											.resize(imageWidth, imageHeight)
											.centerInside().into(imageView);
								}
							});
						}

						return bitmap;
					}
				}.execute();
			} else {
				imageView.setVisibility(View.GONE);
			}

			return card;
		}
	}

	/**
	 * Carries the id of a selected announcement for event subscribers.
	 */
	public static class AnnouncementClickedEvent {
		public String announcementId;

		public AnnouncementClickedEvent(String announcementId) {
			super();
			this.announcementId = announcementId;
		}
	}
}
