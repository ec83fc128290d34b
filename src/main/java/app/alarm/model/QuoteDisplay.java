/*
 * Picks a quote and author from hard-coded groups for a numeric display index and writes them into
 * two TextViews. It also saves and loads JPEG wallpaper files in app-private directories. Each
 * showQuotes method covers fifty indexes split into five bands of ten, and only the band that
 * contains the index builds its list. A band adds eight pairs directly and two more through
 * TimeUtils.addQuotes, then TimeUtils.pickQuote chooses the entry that is shown. The two save
 * methods write a bitmap as a quality-85 JPEG. setFragmentBackground applies either a bundled
 * asset or the file saveStopwatchWallpaper writes, so that save must run first for a saved
 * stopwatch background to appear.
 */
package app.alarm.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;

import app.util.TimeUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Has no fields and only static methods, so calls share nothing in memory. The quote methods
 * rebuild their lists on every call, and the wallpaper methods share state only through files on
 * disk.
 */
public class QuoteDisplay {
    // Each range of ten indexes has its own group of ten quotes
    public static void showQuotes150To199(Integer displayQuoteIndex, TextView wise, TextView author) {
        // Only indexes 150 through 199 have any effect here. Any other value, including one that a
        // sibling method handles, matches no branch and leaves both TextViews with the text they
        // already had. A null displayQuoteIndex throws NullPointerException when the first
        // comparison unboxes it. strAuthor is assigned and read only inside a matching branch, so
        // it needs no initial value.
        String strAuthor;
        // A new list is built on each call and dropped on return, so nothing carries over between
        // calls. The order of the add calls below sets the position of each entry in the list
        // handed to pickQuote.
        ArrayList<NameValue> quotes = new ArrayList<>();
        // Both bounds are inclusive, so each band covers ten indexes. For example 153 passes both
        // tests and builds this group, while 149 fails the lower bound here and matches no later
        // test either.
        if (displayQuoteIndex >= 150 && displayQuoteIndex <= 159) {
            // Eight pairs are added directly in every band. Reordering or inserting a line shifts
            // the position of each later entry, including the two that addQuotes receives.
            quotes.add(new NameValue("If you hang out with chickens, you're going to cluck and if you hang out with eagles, you're going to fly.", "Steve Maraboli"));
            // The curly apostrophes and quotation marks in these literals are ordinary Java chars,
            // but they reach the screen intact only if the source is compiled with the encoding it
            // was saved in.
            quotes.add(new NameValue("Renew, release, let go. Yesterday’s gone. There’s nothing you can do to bring it back. You can’t “should’ve” done something. You can only DO something. Renew yourself. Release that attachment. Today is a new day!", "Steve Maraboli"));
            quotes.add(new NameValue("Action may not always bring happiness, but there is no happiness without action.", "William James"));
            quotes.add(new NameValue("Courage is feeling fear, not getting rid of fear, and taking action in the face of fear.", "Roy T. Bennett"));
            quotes.add(new NameValue("Patience is not the ability to wait. Patience is to be calm no matter what happens, constantly take action to turn it to positive growth opportunities, and have faith to believe that it will all work out in the end while you are waiting.", "Roy T. Bennett"));
            quotes.add(new NameValue("You are the average of the five people you spend the most time with.", "Jim Rohn"));
            quotes.add(new NameValue("What's done is done. What's gone is gone. One of life's lessons is always moving on. It’s okay to look back to see how far you’ve come but keep moving forward.", "Roy T. Bennett"));
            quotes.add(new NameValue("When you start living the life of your dreams, there will always be obstacles, doubters, mistakes and setbacks along the way. But with hard work, perseverance and self-belief there is no limit to what you can achieve.", "Roy T. Bennett"));
            // The ninth and tenth pairs go to TimeUtils.addQuotes together with the list, after
            // the eight direct adds. Whatever it appends therefore comes after those positions.
            // The size 10 passed to pickQuote below matches these eight plus the two pairs.
            TimeUtils.addQuotes("Forget yesterday - it has already forgotten you. Don't sweat tomorrow - you haven't even met. Instead, open your eyes and your heart to a truly precious gift - today.", "Steve Maraboli", quotes,
                    "Don’t let others tell you what you can’t do. Don't let the limitations of others limit your vision. If you can remove your self-doubt and believe in yourself, you can achieve what you never thought possible.", "Roy T. Bennett");
            // The chosen entry's key is wrapped in straight double quotes. With only %s and a
            // String argument, Locale.US changes no characters; it only fixes the formatter to one
            // locale instead of the device default.
            wise.setText(String.format(Locale.US, "\"%s\"", ((NameValue) TimeUtils.pickQuote(displayQuoteIndex, 10, quotes)).key));
            // The author line calls pickQuote again with the same three arguments instead of
            // reusing the first entry. Quote and author therefore belong to the same entry only
            // while pickQuote returns the same entry for the same inputs. The value is shown after
            // a hyphen and a space.
            strAuthor = String.format(Locale.US, "- %s", ((NameValue) TimeUtils.pickQuote(displayQuoteIndex, 10, quotes)).value);
            // The author is set after the quote, so if the second pick throws, the view already
            // shows the new quote next to the previous author text.
            author.setText(strAuthor);
        } else if (displayQuoteIndex >= 160 && displayQuoteIndex <= 169) {
            // Index 165 reaches this band after failing the 150 to 159 test. Each else-if runs
            // only when all earlier tests failed, but the ranges do not overlap, so the order of
            // the tests does not change which band is chosen.
            quotes.add(new NameValue("You are unique. You have different talents and abilities. You don’t have to always follow in the footsteps of others. And most important, you should always remind yourself that you don't have to do what everyone else is doing and have a responsibility to develop the talents you have been given.", "Roy T. Bennett"));
            quotes.add(new NameValue("Each day brings new opportunities, allowing you to constantly live with love—be there for others—bring a little light into someone's day. Be grateful and live each day to the fullest.", "Roy T. Bennett"));
            quotes.add(new NameValue("I want to live my life in such a way that when I get out of bed in the morning, the devil says, aw shit, he's up!", "Steve Maraboli"));
            quotes.add(new NameValue("You cannot change anyone, but you can be the reason someone changes.", "Roy T. Bennett"));
            quotes.add(new NameValue("If you don’t give up on something you truly believe in, you will find a way.", "Roy T. Bennett"));
            quotes.add(new NameValue("Great leaders create more leaders, not followers.", "Roy T. Bennett"));
            // This text keeps its escaped inner quote marks. After the outer format wraps it, the
            // view shows quoted phrases inside the outer quotation marks.
            quotes.add(new NameValue("One of the most spiritual things you can do is embrace your humanity. Connect with those around you today. Say, \"I love you\", \"I'm sorry\", \"I appreciate you\", \"I'm proud of you\"...whatever you're feeling. Send random texts, write a cute note, embrace your truth and share it...cause a smile today for someone else...and give plenty of hugs.", "Steve Maraboli"));
            quotes.add(new NameValue("Turn your obstacles into opportunities and your problems into possibilities.", "Roy T. Bennett"));
            // The same split as the first band: eight direct adds followed by two pairs handed to
            // addQuotes. This pairing is what the size 10 below assumes for indexes 160 to 169.
            TimeUtils.addQuotes("Discipline Your Mind to Think Positively: Discipline your mind to see the good in every situation and look on the best side of every event.", "Roy T. Bennett", quotes,
                    "The most wasted of all days is one without laughter.", "Nicolas Chamfort");
            // Rendering is repeated inside every band instead of once after the chain. An index
            // outside all bands therefore never reaches setText, and the views keep their earlier
            // text.
            wise.setText(String.format(Locale.US, "\"%s\"", ((NameValue) TimeUtils.pickQuote(displayQuoteIndex, 10, quotes)).key));
            strAuthor = String.format(Locale.US, "- %s", ((NameValue) TimeUtils.pickQuote(displayQuoteIndex, 10, quotes)).value);
            author.setText(strAuthor);
        } else if (displayQuoteIndex >= 170 && displayQuoteIndex <= 179) {
            // Index 172 selects this group. The code treats every pair as opaque text, so wording,
            // length and punctuation affect only what is displayed, not how an entry is selected.
            quotes.add(new NameValue("Forgive the past. It is over. Learn from it and let go. People are constantly changing and growing. Do not cling to a limited, disconnected, negative image of a person in the past. See that person now. Your relationship is always alive and changing.", "Brian Weiss"));
            quotes.add(new NameValue("It does not matter how long you are spending on the earth, how much money you have gathered or how much attention you have received. It is the amount of positive vibration you have radiated in life that matters.", "Amit Ray"));
            quotes.add(new NameValue("We are not human beings having a spiritual experience. We are spiritual beings having a human experience.", "Pierre Teilhard de Chardin"));
            quotes.add(new NameValue("What you are is God's gift to you, what you become is your gift to God.", "Hans Urs von Balthasar"));
            quotes.add(new NameValue("The only time you fail is when you fall down and stay down.", "Stephen Richards"));
            quotes.add(new NameValue("A quiet conscience makes one strong!", "Anne Frank"));
            quotes.add(new NameValue("Rejection is an opportunity for your selection.", "Bernard Branson"));
            quotes.add(new NameValue("When you connect to the silence within you, that is when you can make sense of the disturbance going on around you.", "Stephen Richards"));
            // Two more pairs complete the ten for indexes 170 to 179. Moving this call above the
            // direct adds would place its entries first and shift every other position.
            TimeUtils.addQuotes("The resting place of the mind is the heart. The only thing the mind hears all day is clanging bells and noise and argument, and all it wants is quietude. The only place the mind will ever find peace is inside the silence of the heart. That's where you need to go.", "Elizabeth Gilbert", quotes,
                    "Crying is one of the highest devotional songs. One who knows crying, knows spiritual practice. If you can cry with a pure heart, nothing else compares to such a prayer. Crying includes all the principles of Yoga.", "Kripalvanandji");
            // Same pick and format as the other bands. Only the band bounds and the list contents
            // differ, so an index such as 175 and one such as 155 use identical rendering code.
            wise.setText(String.format(Locale.US, "\"%s\"", ((NameValue) TimeUtils.pickQuote(displayQuoteIndex, 10, quotes)).key));
            strAuthor = String.format(Locale.US, "- %s", ((NameValue) TimeUtils.pickQuote(displayQuoteIndex, 10, quotes)).value);
            author.setText(strAuthor);
        } else if (displayQuoteIndex >= 180 && displayQuoteIndex <= 189) {
            // Index 186 falls in 180 to 189 after the four earlier tests fail. This list is built
            // only for those ten indexes and is discarded when the method returns.
            quotes.add(new NameValue("Happiness comes from within. It is not dependent on external things or on other people. You become vulnerable and can be easily hurt when your feelings of security and happiness depend on the behavior and actions of other people. Never give your power to anyone else.", "Brian Weiss"));
            quotes.add(new NameValue("Religion is for people who're afraid of going to hell. Spirituality is for those who've already been there.", "Vine Deloria Jr."));
            quotes.add(new NameValue("If you don't behave as you believe, you will end by believing as you behave.", "Fulton J. Sheen"));
            quotes.add(new NameValue("These things will destroy the human race: politics without principle, progress without compassion, wealth without work, learning without silence, religion without fearlessness, and worship without awareness.", "Anthony de Mello"));
            quotes.add(new NameValue("When we love, we always strive to become better than we are. When we strive to become better than we are, everything around us becomes better too.", "Paulo Coelho"));
            quotes.add(new NameValue("Tears shed for another person are not a sign of weakness. They are a sign of a pure heart.", "José N. Harris"));
            quotes.add(new NameValue("Hope can be a powerful force. Maybe there's no actual magic in it, but when you know what you hope for most and hold it like a light within you, you can make things happen, almost like magic.", "Laini Taylor"));
            quotes.add(new NameValue("If you can love someone with your whole heart, even one person, then there's salvation in life. Even if you can't get together with that person.", "Haruki Murakami"));
            // The final two pairs for this band are appended through addQuotes. The list passed in
            // is the same local one the eight adds above filled.
            TimeUtils.addQuotes("You can talk with someone for years, everyday, and still, it won't mean as much as what you can have when you sit in front of someone, not saying a word, yet you feel that person with your heart, you feel like you have known the person for forever.... connections are made with the heart, not the tongue.", "C. JoyBell C.", quotes,
                    "One day, in retrospect, the years of struggle will strike you as the most beautiful.", "Sigmund Freud");
            // The key is rendered in quotes with a fixed locale. Long entries such as these are
            // passed through unchanged, so any wrapping or truncation depends on how the TextView
            // is configured.
            wise.setText(String.format(Locale.US, "\"%s\"", ((NameValue) TimeUtils.pickQuote(displayQuoteIndex, 10, quotes)).key));
            strAuthor = String.format(Locale.US, "- %s", ((NameValue) TimeUtils.pickQuote(displayQuoteIndex, 10, quotes)).value);
            author.setText(strAuthor);
        } else if (displayQuoteIndex >= 190 && displayQuoteIndex <= 199) {
            // Index 199 is the last value this method handles and lands here. 200 fails the upper
            // bound of this band and every earlier one, so it produces no output from this method.
            quotes.add(new NameValue("We have to allow ourselves to be loved by the people who really love us, the people who really matter. Too much of the time, we are blinded by our own pursuits of people to love us, people that don't even matter, while all that time we waste and the people who do love us have to stand on the sidewalk and watch us beg in the streets! It's time to put an end to this. It's time for us to let ourselves be loved.", "C. JoyBell C."));
            quotes.add(new NameValue("The only way that we can live, is if we grow. The only way that we can grow is if we change. The only way that we can change is if we learn. The only way we can learn is if we are exposed. And the only way that we can become exposed is if we throw ourselves out into the open. Do it. Throw yourself.", "C. JoyBell C."));
            quotes.add(new NameValue("Believe in your heart that you're meant to live a life full of passion, purpose, magic and miracles.", "Roy T. Bennett"));
            quotes.add(new NameValue("We can't be afraid of change. You may feel very secure in the pond that you are in, but if you never venture out of it, you will never know that there is such a thing as an ocean, a sea. Holding onto something that is good for you now, may be the very reason why you don't have something better.", "C. JoyBell C."));
            quotes.add(new NameValue("There will be a few times in your life when all your instincts will tell you to do something, something that defies logic, upsets your plans, and may seem crazy to others. When that happens, you do it. Listen to your instincts and ignore everything else. Ignore logic, ignore the odds, ignore the complications, and just go for it.", "Judith McNaught"));
            quotes.add(new NameValue("Be the reason someone smiles. Be the reason someone feels loved and believes in the goodness in people.", "Roy T. Bennett"));
            quotes.add(new NameValue("The unhappiest people in this world, are those who care the most about what other people think.", "C. JoyBell C."));
            quotes.add(new NameValue("The past is a place of reference, not a place of residence; the past is a place of learning, not a place of living.", "Roy T. Bennett"));
            // Completes the 190 to 199 group with two pairs handed to addQuotes, matching the size
            // 10 given to pickQuote below.
            TimeUtils.addQuotes("Do not let the memories of your past limit the potential of your future. There are no limits to what you can achieve on your journey through life, except in your mind.", "Roy T. Bennett", quotes,
                    "Life becomes easier and more beautiful when we can see the good in other people.", "Roy T. Bennett");
            // Formats the chosen key for the last band of this method. After this chain ends, the
            // method returns without any fallback text.
            wise.setText(String.format(Locale.US, "\"%s\"", ((NameValue) TimeUtils.pickQuote(displayQuoteIndex, 10, quotes)).key));
            strAuthor = String.format(Locale.US, "- %s", ((NameValue) TimeUtils.pickQuote(displayQuoteIndex, 10, quotes)).value);
            // The last step of the band. If displayQuoteIndex is still in 190 to 199 but pickQuote
            // fails, any exception it throws propagates to the caller, because nothing in this
            // method catches it.
            author.setText(strAuthor);
        }
    }

    /**
     * Covers indexes 200 through 249 in five bands of ten, using the same build-then-render steps
     * as showQuotes150To199. An index outside 200 to 249 leaves both views unchanged, and a null
     * index throws when it is unboxed.
     */
    public static void showQuotes200To249(Integer displayQuoteIndex, TextView wise, TextView author) {
        String strAuthor;
        // A local list is built again on each call, so a caller that shows quotes often rebuilds
        // the chosen band every time.
        ArrayList<NameValue> quotes = new ArrayList<>();
        // Index 207 passes both tests and builds this group. 200 is the lowest index this method
        // accepts, and 199 is left to the previous method.
        if (displayQuoteIndex >= 200 && displayQuoteIndex <= 209) {
            // Eight direct entries come first here as in every band. Their order decides their
            // positions in the list given to pickQuote.
            quotes.add(new NameValue("Don’t get lost in your pain, know that one day your pain will become your cure.", "Rumi"));
            quotes.add(new NameValue("Our greatest glory is not in never falling, but in rising every time we fall.", "Oliver Goldsmith"));
            quotes.add(new NameValue("No amount of regretting can change the past, and no amount of worrying can change the future.", "Roy T. Bennett"));
            quotes.add(new NameValue("Success is not the key to happiness. Happiness is the key to success. If you love what you are doing, you will be successful.", "Herman Cain"));
            quotes.add(new NameValue("Learn to light a candle in the darkest moments of someone’s life. Be the light that helps others see; it is what gives life its deepest significance.", "Roy T. Bennett"));
            quotes.add(new NameValue("Action is the foundational key to all success.", "Pablo Picasso"));
            quotes.add(new NameValue("Our greatest strength lies in the gentleness and tenderness of our heart.", "Rumi"));
            quotes.add(new NameValue("Your hardest times often lead to the greatest moments of your life. Keep going. Tough situations build strong people in the end.", "Roy T. Bennett"));
            // The ninth and tenth pairs for indexes 200 to 209 are added through addQuotes after
            // the direct entries.
            TimeUtils.addQuotes("Do not be embarrassed by your failures, learn from them and start again.", "Richard Branson", quotes,
                    "Even if you cannot change all the people around you, you can change the people you choose to be around. Life is too short to waste your time on people who don’t respect, appreciate, and value you. Spend your life with people who make you smile, laugh, and feel loved.", "Roy T. Bennett");
            // The text is wrapped in straight double quotes even when it already contains curly
            // apostrophes, so both kinds of mark can appear in the view.
            wise.setText(String.format(Locale.US, "\"%s\"", ((NameValue) TimeUtils.pickQuote(displayQuoteIndex, 10, quotes)).key));
            // The author comes from a second pickQuote call with the same index, size and list. It
            // matches the quote shown above only while pickQuote returns the same entry for those
            // inputs.
            strAuthor = String.format(Locale.US, "- %s", ((NameValue) TimeUtils.pickQuote(displayQuoteIndex, 10, quotes)).value);
            author.setText(strAuthor);
        } else if (displayQuoteIndex >= 210 && displayQuoteIndex <= 219) {
            // Index 214 selects this band after the 200 to 209 test fails. Bounds are inclusive on
            // both ends, so 210 and 219 both belong here.
            quotes.add(new NameValue("Victory is sweetest when you’ve known defeat.", "Malcolm S. Forbes"));
            quotes.add(new NameValue("Help others without any reason and give without the expectation of receiving anything in return.", "Roy T. Bennett"));
            quotes.add(new NameValue("The best revenge is massive success.", "Frank Sinatra"));
            quotes.add(new NameValue("I find that the harder I work, the more luck I seem to have.", "Thomas Jefferson"));
            quotes.add(new NameValue("Listen with curiosity. Speak with honesty. Act with integrity. The greatest problem with communication is we don’t listen to understand. We listen to reply. When we listen with curiosity, we don’t listen with the intent to reply. We listen for what’s behind the words.", "Roy T. Bennett"));
            quotes.add(new NameValue("You are not rich until you have a rich heart.", "Roy T. Bennett"));
            quotes.add(new NameValue("I can’t give you a sure-fire formula for success, but I can give you a formula for failure: try to please everybody all the time.", "Herbert Bayard Swope"));
            quotes.add(new NameValue("Sometimes you have to lose all you have to find out who you truly are.", "Roy T. Bennett"));
            // Two pairs added through addQuotes complete the group whose size is passed as 10
            // below.
            TimeUtils.addQuotes("Doing the best at this moment puts you in the best place for the next moment.", "Oprah Winfrey", quotes,
                    "The more you feed your mind with positive thoughts, the more you can attract great things into your life.", "Roy T. Bennett");
            // Rendering is the same as in the other bands. Only the list contents built above
            // differ for indexes 210 to 219.
            wise.setText(String.format(Locale.US, "\"%s\"", ((NameValue) TimeUtils.pickQuote(displayQuoteIndex, 10, quotes)).key));
            strAuthor = String.format(Locale.US, "- %s", ((NameValue) TimeUtils.pickQuote(displayQuoteIndex, 10, quotes)).value);
            author.setText(strAuthor);
        } else if (displayQuoteIndex >= 220 && displayQuoteIndex <= 229) {
            // Index 225 lands here. The band bounds are written as literals in each test, so
            // changing one range means editing both numbers in its condition.
            quotes.add(new NameValue("Take up one idea. Make that one idea your life–think of it, dream of it, live on that idea. Let the brain, muscles, nerves, every part of your body, be full of that idea, and just leave every other idea alone. This is the way to success.", "Swami Vivekananda"));
            quotes.add(new NameValue("Kindness is not a business. True kindness expects nothing in return and should never act with conditions.", "Roy T. Bennett"));
            quotes.add(new NameValue("You’ve got to get up every morning with determination if you’re going to go to bed with satisfaction.", "George Lorimer"));
            quotes.add(new NameValue("Sometimes all a person wants is an empathetic ear; all he or she needs is to talk it out. Just offering a listening ear and an understanding heart for his or her suffering can be a big comfort.", "Roy T. Bennett"));
            quotes.add(new NameValue("Don't think about making life better for other people who don't even deserve you, rather, focus on making your life the best, for yourself and those who love you.", "C. JoyBell C."));
            quotes.add(new NameValue("Things end. People leave. And you know what? Life goes on. Besides, if bad things didn't happen, how would you be able to feel the good ones?", "Elizabeth Scott"));
            quotes.add(new NameValue("A smart person knows how to talk. A wise person knows when to be silent.", "Roy T. Bennett"));
            quotes.add(new NameValue("It's time to start living the life you've imagined.", "Henry James"));
            // The addQuotes call follows the eight adds, so its two pairs occupy the last
            // positions of this band's list.
            TimeUtils.addQuotes("Never let hard lessons harden your heart; the hard lessons of life are meant to make you better, not bitter.", "Roy T. Bennett", quotes,
                    "Ignore those that make you fearful and sad, that degrade you back towards disease and death.", "Rumi");
            // Shows the chosen key in quotes using the same formatter and locale as every other
            // band.
            wise.setText(String.format(Locale.US, "\"%s\"", ((NameValue) TimeUtils.pickQuote(displayQuoteIndex, 10, quotes)).key));
            strAuthor = String.format(Locale.US, "- %s", ((NameValue) TimeUtils.pickQuote(displayQuoteIndex, 10, quotes)).value);
            author.setText(strAuthor);
        } else if (displayQuoteIndex >= 230 && displayQuoteIndex <= 239) {
            // Index 233 chooses this band. Each band is self-contained, so adding a quote here
            // does not affect the lists built for neighbouring indexes.
            quotes.add(new NameValue("Learning to distance yourself from all the negativity is one of the greatest lessons to achieve inner peace.", "Roy T. Bennett"));
            quotes.add(new NameValue("Be certain that in the religion of Love there are no believers and unbelievers. LOVE embraces all.", "Rumi"));
            quotes.add(new NameValue("Some things cannot be taught; they must be experienced. You never learn the most valuable lessons in life until you go through your own journey.", "Roy T. Bennett"));
            quotes.add(new NameValue("Silence is the language of god, all else is poor translation.", "Rumi"));
            quotes.add(new NameValue("Integrity is doing the right thing when nobody's watching, and doing as you say you would do.", "Roy T. Bennett"));
            quotes.add(new NameValue("Seek the wisdom that will untie your knot. Seek the path that demands your whole being.", "Rumi"));
            quotes.add(new NameValue("It doesn’t matter how many times you get knocked down. All that matters is you get up one more time than you were knocked down.", "Roy T. Bennett"));
            quotes.add(new NameValue("Open your hands if you want to be held.", "Rumi"));
            // The final pair in this call is one of the longest texts in the band. It is still a
            // single list entry, so its length does not change how entries are counted.
            TimeUtils.addQuotes("Failure is a bend in the road, not the end of the road. Learn from failure and keep moving forward.", "Roy T. Bennett", quotes,
                    "I have learned that you can go anywhere you want to go and do anything you want to do and buy all the things that you want to buy and meet all the people that you want to meet and learn all the things that you desire to learn and if you do all these things but are not madly in love: you have still not begun to live.", "C. JoyBell C.");
            // Same pick and format steps. The size argument stays 10 no matter how long any entry
            // is.
            wise.setText(String.format(Locale.US, "\"%s\"", ((NameValue) TimeUtils.pickQuote(displayQuoteIndex, 10, quotes)).key));
            strAuthor = String.format(Locale.US, "- %s", ((NameValue) TimeUtils.pickQuote(displayQuoteIndex, 10, quotes)).value);
            author.setText(strAuthor);
        } else if (displayQuoteIndex >= 240 && displayQuoteIndex <= 249) {
            // Index 244 selects the last band of this method. Values from 250 upward fall through
            // every test and leave the views untouched.
            quotes.add(new NameValue("Until you step into the unknown, you don’t know what you’re made of.", "Roy T. Bennett"));
            quotes.add(new NameValue("Yesterday I was clever, so I wanted to change the world. Today I am wise, so I am changing myself.", "Rumi"));
            quotes.add(new NameValue("Don’t wait for things to happen. Make them happen.", "Roy T. Bennett"));
            quotes.add(new NameValue("The wound is the place where the Light enters you.", "Rumi"));
            quotes.add(new NameValue("If you don't know who you truly are, you'll never know what you really want.", "Roy T. Bennett"));
            quotes.add(new NameValue("Let silence take you to the core of life.", "Rumi"));
            quotes.add(new NameValue("Challenge and adversity are meant to help you know who you are. Storms hit your weakness, but unlock your true strength.", "Roy T. Bennett"));
            quotes.add(new NameValue("Love is the bridge between you and everything.", "Rumi"));
            // Completes the 240 to 249 group with two pairs through addQuotes.
            TimeUtils.addQuotes("The one who falls and gets up is stronger than the one who never tried. Do not fear failure but rather fear not trying.", "Roy T. Bennett", quotes,
                    "If you are looking for a friend who is faultless, you will be friendless.", "Rumi");
            // The final rendering in this method. There is no else after this branch, so an
            // unmatched index produces no output.
            wise.setText(String.format(Locale.US, "\"%s\"", ((NameValue) TimeUtils.pickQuote(displayQuoteIndex, 10, quotes)).key));
            strAuthor = String.format(Locale.US, "- %s", ((NameValue) TimeUtils.pickQuote(displayQuoteIndex, 10, quotes)).value);
            author.setText(strAuthor);
        }
    }

    /**
     * Handles indexes 250 through 299 with the same five-band layout. A value outside that range
     * changes nothing, and a null index throws on unboxing.
     */
    public static void showQuotes250To299(Integer displayQuoteIndex, TextView wise, TextView author) {
        String strAuthor;
        // The list starts empty on every call and is filled by only the band that matches.
        ArrayList<NameValue> quotes = new ArrayList<>();
        // Index 258 passes both tests and builds this group. 249 is left to showQuotes200To249 and
        // matches nothing here.
        if (displayQuoteIndex >= 250 && displayQuoteIndex <= 259) {
            quotes.add(new NameValue("You were born to stand out, stop trying to fit in.", "Roy T. Bennett"));
            quotes.add(new NameValue("Wherever you are, and whatever you do, be in love.", "Rumi"));
            quotes.add(new NameValue("Great leaders can see the greatness in others when they can’t see it themselves and lead them to their highest potential they don’t even know.", "Roy T. Bennett"));
            quotes.add(new NameValue("Sometimes, we are so attached to our way of life that we turn down wonderful opportunities simply because we don't know what to do with it.", "Paulo Coelho"));
            quotes.add(new NameValue("I cannot compromise my respect for your love. You can keep your love, I will keep my respect.", "Amit Kalantri"));
            quotes.add(new NameValue("We are born of love; Love is our mother.", "Rumi"));
            quotes.add(new NameValue("No one has ever achieved greatness without dreams.", "Roy T. Bennett"));
            quotes.add(new NameValue("Focus on making yourself better, not on thinking that you are better.", "Bohdi Sanders"));
            // The two pairs given to addQuotes come after the eight direct entries of this band.
            TimeUtils.addQuotes("There are still some wonderful people left in this world! They are diamonds in the rough, but they're around! You'll find them when you fall down– they're the ones who pick you up, who don't judge, and you had to fall down to see them! When you get up again, remember who your true friends are!", "C. JoyBell C.", quotes,
                    "Respond to every call that excites your spirit.", "Rumi");
            // Formats the chosen key in quotes. The author below uses a separate pickQuote call.
            wise.setText(String.format(Locale.US, "\"%s\"", ((NameValue) TimeUtils.pickQuote(displayQuoteIndex, 10, quotes)).key));
            strAuthor = String.format(Locale.US, "- %s", ((NameValue) TimeUtils.pickQuote(displayQuoteIndex, 10, quotes)).value);
            author.setText(strAuthor);
        } else if (displayQuoteIndex >= 260 && displayQuoteIndex <= 269) {
            // Index 263 lands here after the 250 to 259 test fails. The opening entry contains
            // curly quotation marks of its own, which remain inside the outer straight quotes when
            // shown.
            quotes.add(new NameValue("For some people, “the point of no return” begins at the very moment their souls become aware of each others’ existence.", "C. JoyBell C."));
            quotes.add(new NameValue("The pain you feel today is the strength you feel tomorrow.", "Rumi"));
            quotes.add(new NameValue("What you do makes a difference, and you have to decide what kind of difference you want to make.", "Jane Goodall"));
            quotes.add(new NameValue("We don't develop courage by being happy every day. We develop it by surviving difficult times and challenging adversity.", "Barbara De Angelis"));
            quotes.add(new NameValue("Only those who will risk going too far can possibly find out how far one can go.", "T. S. Eliot"));
            quotes.add(new NameValue("Healing takes courage, and we all have courage, even if we have to dig a little to find it.", "Tori Amos"));
            quotes.add(new NameValue("Let us not pray to be sheltered from dangers but to be fearless when facing them.", "Rabindranath Tagore"));
            quotes.add(new NameValue("I think for any relationship to be successful, there needs to be loving communication, appreciation, and understanding.", "Miranda Kerr"));
            // Completes the group for indexes 260 to 269 with two more pairs.
            TimeUtils.addQuotes("The very center of your heart is where life begins – the most beautiful place on earth.", "Rumi", quotes,
                    "Trust is the most important part of a relationship, closely followed by communication. I think that if you have those two things, everything else falls into place - your affection, your emotional connection.", "Vanessa Lachey");
            // Same rendering as the other bands. A failure in pickQuote here leaves both views as
            // they were, because it throws before either setText runs.
            wise.setText(String.format(Locale.US, "\"%s\"", ((NameValue) TimeUtils.pickQuote(displayQuoteIndex, 10, quotes)).key));
            strAuthor = String.format(Locale.US, "- %s", ((NameValue) TimeUtils.pickQuote(displayQuoteIndex, 10, quotes)).value);
            author.setText(strAuthor);
        } else if (displayQuoteIndex >= 270 && displayQuoteIndex <= 279) {
            // Index 276 chooses this band. Entries are added in a fixed order on each call, so the
            // same index and the same pickQuote behaviour give the same list.
            quotes.add(new NameValue("I am convinced that material things can contribute a lot to making one's life pleasant, but, basically, if you do not have very good friends and relatives who matter to you, life will be really empty and sad and material things cease to be important.", "David Rockefeller"));
            quotes.add(new NameValue("Live life as if everything is rigged in your favor.", "Rumi"));
            quotes.add(new NameValue("Love is never lost. If not reciprocated, it will flow back and soften and purify the heart.", "Washington Irving"));
            quotes.add(new NameValue("Friendship may, and often does, grow into love, but love never subsides into friendship.", "Lord Byron"));
            quotes.add(new NameValue("You've got to be in a bad relationship to really understand what a great one is.", "Steve Harvey"));
            quotes.add(new NameValue("From a relationship perspective, givers build deeper and broader connections.", "Adam Grant"));
            quotes.add(new NameValue("I have been in love, and it was a great feeling. It's when you are attracted to and feel affection for someone. You want to do things for that person. But only love isn't enough in a relationship - understanding and communication are very important aspects.", "Yuvraj Singh"));
            quotes.add(new NameValue("Assumptions are the termites of relationships.", "Henry Winkler"));
            // Two pairs complete the group of ten for indexes 270 to 279.
            TimeUtils.addQuotes("There is no love without forgiveness, and there is no forgiveness without love.", "Bryant H. McGill", quotes,
                    "Flatter me, and I may not believe you. Criticize me, and I may not like you. Ignore me, and I may not forgive you. Encourage me, and I will not forget you. Love me and I may be forced to love you.", "William Arthur Ward");
            // Wraps the key in double quotes. The hyphen-prefixed author line follows from a
            // second pick.
            wise.setText(String.format(Locale.US, "\"%s\"", ((NameValue) TimeUtils.pickQuote(displayQuoteIndex, 10, quotes)).key));
            strAuthor = String.format(Locale.US, "- %s", ((NameValue) TimeUtils.pickQuote(displayQuoteIndex, 10, quotes)).value);
            author.setText(strAuthor);
        } else if (displayQuoteIndex >= 280 && displayQuoteIndex <= 289) {
            // Index 281 lands here. Every list position is filled by an explicit add or by the
            // addQuotes call, so the band contents are fixed in source.
            quotes.add(new NameValue("I had a different perception of what a relationship or love is like. I was all giddy-headed and fairytale about it in my head, but it's so different. There's a lot of restraint that you've got to have, compromising in certain situations - and you've got to have a lot of respect.", "Ileana D'Cruz"));
            quotes.add(new NameValue("Our greatest glory is not in never falling, but in rising every time we fall.", "Confucius"));
            quotes.add(new NameValue("All our dreams can come true, if we have the courage to pursue them.", "Walt Disney"));
            quotes.add(new NameValue("It does not matter how slowly you go as long as you do not stop.", "Confucius"));
            quotes.add(new NameValue("Be a lamp, or a lifeboat, or a ladder. Help someone’s soul heal. Walk out of your house like a shepherd.", "Rumi"));
            quotes.add(new NameValue("Everything you’ve ever wanted is on the other side of fear.", "George Addair"));
            quotes.add(new NameValue("Hardships often prepare ordinary people for an extraordinary destiny.", "C.S. Lewis"));
            quotes.add(new NameValue("There is only one thing that makes a dream impossible to achieve: the fear of failure.", "Paulo Coelho"));
            // Adds this band's last two pairs through addQuotes, following the eight direct
            // entries.
            TimeUtils.addQuotes("It’s not whether you get knocked down. It’s whether you get up.", "Vince Lombardi", quotes,
                    "Your true success in life begins only when you make the commitment to become excellent at what you do.", "Brian Tracy");
            // Same quote formatting and fixed locale as every band in the file.
            wise.setText(String.format(Locale.US, "\"%s\"", ((NameValue) TimeUtils.pickQuote(displayQuoteIndex, 10, quotes)).key));
            strAuthor = String.format(Locale.US, "- %s", ((NameValue) TimeUtils.pickQuote(displayQuoteIndex, 10, quotes)).value);
            author.setText(strAuthor);
        } else if (displayQuoteIndex >= 290 && displayQuoteIndex <= 299) {
            // Index 295 selects the last band of this method. 300 and above are handled only by
            // showQuotes300To349.
            quotes.add(new NameValue("Believe in yourself, take on your challenges, dig deep within yourself to conquer fears. Never let anyone bring you down. You got to keep going.", "Chantal Sutherland"));
            quotes.add(new NameValue("Definiteness of purpose is the starting point of all achievement.", "W. Clement Stone"));
            quotes.add(new NameValue("We carry inside us the wonders we seek outside us.", "Rumi"));
            quotes.add(new NameValue("Too many of us are not living our dreams because we are living our fears.", "Les Brown"));
            quotes.add(new NameValue("Your task is not to seek for love, but merely to seek and find all the barriers within yourself that you have built against it.", "Rumi"));
            quotes.add(new NameValue("If you believe it will work out, you’ll see opportunities. If you believe it won’t, you will see obstacles.", "Wayne Dyer"));
            quotes.add(new NameValue("Permanence, perseverance and persistence in spite of all obstacles, discouragements, and impossibilities: It is this, that in all things distinguishes the strong soul from the weak.", "Thomas Carlyle"));
            quotes.add(new NameValue("If you set goals and go after them with all the determination you can muster, your gifts will take you places that will amaze you.", "Les Brown"));
            // Completes the 290 to 299 group. The size 10 passed below covers these two pairs plus
            // the eight above.
            TimeUtils.addQuotes("Your heart knows the way. Run in that direction.", "Rumi", quotes,
                    "Hard times don’t create heroes. It is during the hard times when the ‘hero’ within us is revealed.", "Bob Riley");
            // The last rendering in this method. An index from 250 to 299 that reaches here has
            // already matched exactly one band.
            wise.setText(String.format(Locale.US, "\"%s\"", ((NameValue) TimeUtils.pickQuote(displayQuoteIndex, 10, quotes)).key));
            strAuthor = String.format(Locale.US, "- %s", ((NameValue) TimeUtils.pickQuote(displayQuoteIndex, 10, quotes)).value);
            author.setText(strAuthor);
        }
    }

    /**
     * Covers indexes 300 through 349 in five bands of ten. Like the other range methods, it only
     * updates the views when one band matches, and a null index throws on unboxing.
     */
    public static void showQuotes300To349(Integer displayQuoteIndex, TextView wise, TextView author) {
        String strAuthor;
        // The list is local and starts empty, so adding a quote to one band never changes another
        // band's list.
        ArrayList<NameValue> quotes = new ArrayList<>();
        // Index 304 passes both bounds and builds this group. 299 belongs to the previous method
        // and does nothing here.
        if (displayQuoteIndex >= 300 && displayQuoteIndex <= 309) {
            quotes.add(new NameValue("Believe you can and you’re halfway there.", "Theodore Roosevelt"));
            quotes.add(new NameValue("Your mind is a powerful thing. When you fill it with positive thoughts, your life will start to change.", "Unknown"));
            quotes.add(new NameValue("Start by doing what’s necessary; then do what’s possible; and suddenly you are doing the impossible.", "Francis of Assisi"));
            quotes.add(new NameValue("Whatever you hold in your mind on a consistent basis is exactly what you will experience in your life.", "Tony Robbins"));
            quotes.add(new NameValue("Most of the important things in the world have been accomplished by people who have kept on trying when there seemed to be no hope at all.", "Dale Carnegie"));
            quotes.add(new NameValue("Only from the heart can you touch the sky.", "Rumi"));
            quotes.add(new NameValue("Strength does not come from physical capacity. It comes from an indomitable will.", "Mahatma Gandhi"));
            quotes.add(new NameValue("Perseverance is the hard work you do after you get tired of doing the hard work you already did.", "Newt Gingrich"));
            // Two pairs added through addQuotes complete the ten entries that pickQuote is told
            // about.
            TimeUtils.addQuotes("The future belongs to those who believe in the beauty of their dreams.", "Franklin D. Roosevelt", quotes,
                    "I am not a product of my circumstances. I am a product of my decisions.", "Stephen Covey");
            // Wraps the chosen key in quotes. Entries whose author field reads Unknown are
            // displayed like any other value.
            wise.setText(String.format(Locale.US, "\"%s\"", ((NameValue) TimeUtils.pickQuote(displayQuoteIndex, 10, quotes)).key));
            strAuthor = String.format(Locale.US, "- %s", ((NameValue) TimeUtils.pickQuote(displayQuoteIndex, 10, quotes)).value);
            author.setText(strAuthor);
        } else if (displayQuoteIndex >= 310 && displayQuoteIndex <= 319) {
            // Index 318 falls in this band after the 300 to 309 test fails.
            quotes.add(new NameValue("It’s your road and yours alone. Others may walk it with you, but no one can walk it for you.", "Rumi"));
            quotes.add(new NameValue("Don’t be pushed around by the fears in your mind. Be led by the dreams in your heart.", "Roy T. Bennett"));
            quotes.add(new NameValue("You’re going to go through tough times – that’s life. But I say, ‘Nothing happens to you, it happens for you.’ See the positive in negative events.", "Joel Osteen"));
            quotes.add(new NameValue("By God, when you see your beauty you will be the idol of yourself.", "Rumi"));
            quotes.add(new NameValue("Character cannot be developed in ease and quiet. Only through experience of trial and suffering can the soul be strengthened, ambition inspired, and success achieved.", "Helen Keller"));
            quotes.add(new NameValue("It is during our darkest moments that we must focus to see the light.", "Aristotle Onassis"));
            quotes.add(new NameValue("It’s not about perfect. It’s about effort. And when you bring that effort every single day, that’s where transformation happens. That’s how change occurs.", "Jillian Michaels"));
            quotes.add(new NameValue("Success is no accident. It is hard work, perseverance, learning, studying, sacrifice and most of all, love of what you are doing or learning to do.", "Pele"));
            // Appends this band's last two pairs after the eight direct entries.
            TimeUtils.addQuotes("Strength doesn’t come from what you can do. It comes from overcoming the things you once thought you couldn’t.", "Rikki Rogers", quotes,
                    "Learn from the past, set vivid, detailed goals for the future, and live in the only moment of time over which you have any control: now.", "Denis Waitley");
            // Same pick and format as every other band, with the size fixed at 10.
            wise.setText(String.format(Locale.US, "\"%s\"", ((NameValue) TimeUtils.pickQuote(displayQuoteIndex, 10, quotes)).key));
            strAuthor = String.format(Locale.US, "- %s", ((NameValue) TimeUtils.pickQuote(displayQuoteIndex, 10, quotes)).value);
            author.setText(strAuthor);
        } else if (displayQuoteIndex >= 320 && displayQuoteIndex <= 329) {
            // Index 320 is the lower bound of this band and selects it. 319 stays in the band
            // above.
            quotes.add(new NameValue("The only person you are destined to become is the person you decide to be.", "Ralph Waldo Emerson"));
            quotes.add(new NameValue("Perfection is not attainable, but if we chase perfection we can catch excellence.", "Vince Lombardi"));
            quotes.add(new NameValue("Limitations live only in our minds. But if we use our imaginations, our possibilities become limitless.", "Jamie Paolinetti"));
            quotes.add(new NameValue("Only those who dare to fail greatly can ever achieve greatly.", "Robert F. Kennedy"));
            quotes.add(new NameValue("I am not this hair, I am not this skin, I am the soul that lives within.", "Rumi"));
            quotes.add(new NameValue("Remember that not getting what you want is sometimes a wonderful stroke of luck.", "Dalai Lama"));
            quotes.add(new NameValue("Staying positive does not mean that things will turn out okay. Rather it is knowing that you will be okay no matter how things turn out.", "Unknown"));
            quotes.add(new NameValue("If all you can do is crawl, start crawling.", "Rumi"));
            // The ninth and tenth entries for indexes 320 to 329 go through addQuotes.
            TimeUtils.addQuotes("No matter how hard times may get, always hold your head up and be strong; show them you’re not as weak as they think you are.", "Unknown", quotes,
                    "Twenty years from now you will be more disappointed by the things you didn’t do than by the things you did.", "Mark Twain");
            // Renders the key in quotes. The author text comes from a second pick with the same
            // arguments.
            wise.setText(String.format(Locale.US, "\"%s\"", ((NameValue) TimeUtils.pickQuote(displayQuoteIndex, 10, quotes)).key));
            strAuthor = String.format(Locale.US, "- %s", ((NameValue) TimeUtils.pickQuote(displayQuoteIndex, 10, quotes)).value);
            author.setText(strAuthor);
        } else if (displayQuoteIndex >= 330 && displayQuoteIndex <= 339) {
            // Index 337 lands here. The order of the eight adds decides their positions in the
            // list.
            quotes.add(new NameValue("Believe in yourself! Have faith in your abilities! Without a humble but reasonable confidence in your own powers you cannot be successful or happy.", "Norman Vincent Peale"));
            quotes.add(new NameValue("In order to carry a positive action we must develop here a positive vision.", "Dalai Lama"));
            quotes.add(new NameValue("Your time is limited, so don’t waste it living someone else’s life.", "Steve Jobs"));
            quotes.add(new NameValue("Be so happy that when others look at you they become happy too.", "Unknown"));
            quotes.add(new NameValue("Let yourself be silently drawn by the stronger pull of what you really love.", "Rumi"));
            quotes.add(new NameValue("Challenges are what makes life interesting and overcoming them is what makes life meaningful.", "Joshua Marine"));
            quotes.add(new NameValue("I never dreamed about success. I worked for it.", "Estee Lauder"));
            quotes.add(new NameValue("You cannot afford to live in potential for the rest of your life; at some point, you have to unleash the potential and make your move.", "Eric Thomas"));
            // Completes the group for indexes 330 to 339 with two more pairs.
            TimeUtils.addQuotes("There is no greater disability in society than the inability to see a person as more.", "Robert M. Hensel", quotes,
                    "The best way to gain self-confidence is to do what you are afraid to do.", "Swati Sharma");
            // Same rendering steps. A matched band always calls both setText methods unless
            // pickQuote throws first.
            wise.setText(String.format(Locale.US, "\"%s\"", ((NameValue) TimeUtils.pickQuote(displayQuoteIndex, 10, quotes)).key));
            strAuthor = String.format(Locale.US, "- %s", ((NameValue) TimeUtils.pickQuote(displayQuoteIndex, 10, quotes)).value);
            author.setText(strAuthor);
        } else if (displayQuoteIndex >= 340 && displayQuoteIndex <= 349) {
            // Index 349 is the last value this method handles and selects this band.
            quotes.add(new NameValue("Don’t grieve. Anything you lose comes around in another form.", "Rumi"));
            quotes.add(new NameValue("When obstacles arise, you change your direction to reach your goal, you do not change your decision to get there.", "Zig Ziglar"));
            quotes.add(new NameValue("The Secret of Change Is to Focus All of Your Energy, Not on Fighting the Old, But on Building the New.", "Socrates"));
            quotes.add(new NameValue("The pessimist sees difficulty in every opportunity. The optimist sees opportunity in every difficulty.", "Winston Churchill"));
            quotes.add(new NameValue("You will never find time for anything. If you want time you must make it.", "Charles Buxton"));
            quotes.add(new NameValue("The greatest danger for most of us is not that our aim is too high and we miss it, but that it is too low and we reach it.", "Michaelangelo"));
            quotes.add(new NameValue("The two most important days in your life are the day you are born and the day you find out why.", "Mark Twain"));
            quotes.add(new NameValue("Free yourself from your past mistakes, by forgiving yourself for what you have done or went through. Every day is another chance to start over.", "Unknown"));
            // Adds the final two pairs of this method's last band.
            TimeUtils.addQuotes("Life is not about waiting for the storm to pass but learning to dance in the rain.", "Vivian Greene", quotes,
                    "When you know what you want, and want it bad enough, you’ll find a way to get it.", "Jim Rohn");
            // The final rendering in this method. Nothing follows the chain, so indexes from 350
            // upward leave the views unchanged here.
            wise.setText(String.format(Locale.US, "\"%s\"", ((NameValue) TimeUtils.pickQuote(displayQuoteIndex, 10, quotes)).key));
            strAuthor = String.format(Locale.US, "- %s", ((NameValue) TimeUtils.pickQuote(displayQuoteIndex, 10, quotes)).value);
            author.setText(strAuthor);
        }
    }

    /**
     * Handles indexes 350 through 399 in five bands with the same build-then-render steps. Indexes
     * outside that range leave the views as they were.
     */
    public static void showQuotes350To399(Integer displayQuoteIndex, TextView wise, TextView author) {
        String strAuthor;
        // Built empty on each call and filled only by the matching band.
        ArrayList<NameValue> quotes = new ArrayList<>();
        // Index 355 passes both tests and builds this group.
        if (displayQuoteIndex >= 350 && displayQuoteIndex <= 359) {
            quotes.add(new NameValue("In essence, if we want to direct our lives, we must take control of our consistent actions. It’s not what we do once in a while that shapes our lives, but what we do consistently.", "Tony Robbins"));
            quotes.add(new NameValue("The best kiss is the one that has been exchanged a thousand times between the eyes before it reaches the lips.", "Unknown"));
            quotes.add(new NameValue("By making yourself a life-long learner you’ll keep discovering new and exciting things about yourself and others.", "Rachel Robins"));
            quotes.add(new NameValue("When you love someone, you love the person as they are, and not as you’d like them to be.", "Leo Tolstoy"));
            // The leading character inside this literal is kept as written and is shown just after
            // the opening quotation mark.
            quotes.add(new NameValue(" Who you spend your time with will have a great impact on what kind of life you live. Spend time with the right people.", "Joel Osteen"));
            quotes.add(new NameValue("Be with someone who is proud to have you.", "Unknown"));
            quotes.add(new NameValue("If light is in your heart, you will find your way home.", "Rumi"));
            quotes.add(new NameValue("Love is when the other persons happiness is more important than your own.", "Unknown"));
            // Completes the group for indexes 350 to 359 with two pairs through addQuotes.
            TimeUtils.addQuotes("Be soulful. Be kind. Be in love.", "Rumi", quotes,
                    "You don’t marry someone you can live with. You marry someone you can’t live without.", "Unknown");
            // Wraps the key in straight double quotes with a fixed locale.
            wise.setText(String.format(Locale.US, "\"%s\"", ((NameValue) TimeUtils.pickQuote(displayQuoteIndex, 10, quotes)).key));
            strAuthor = String.format(Locale.US, "- %s", ((NameValue) TimeUtils.pickQuote(displayQuoteIndex, 10, quotes)).value);
            author.setText(strAuthor);
        } else if (displayQuoteIndex >= 360 && displayQuoteIndex <= 369) {
            // Index 361 selects this band after the 350 to 359 test fails.
            quotes.add(new NameValue("The wealth within you, your essence, is your kingdom.", "Rumi"));
            quotes.add(new NameValue("Someday, someone might come into your life and love you the way you’ve always wanted.", "Unknown"));
            quotes.add(new NameValue("You were born with wings. Why prefer to crawl through life?", "Rumi"));
            quotes.add(new NameValue("It takes a strong heart to love, but it takes an even stronger heart to continue to love after it’s been hurt.", "Unknown"));
            quotes.add(new NameValue("We have to recognize that there cannot be relationships unless there is commitment, unless there is loyalty, unless there is love, patience, persistence.", "Cornel West"));
            quotes.add(new NameValue("Never love anyone who treats you like you’re ordinary.", "Oscar Wilde"));
            quotes.add(new NameValue("Don’t be satisfied with stories, how things have gone with others. Unfold your own myth.", "Rumi"));
            quotes.add(new NameValue("You never lose in business. You either win or learn.", "Unknown"));
            // Adds the ninth and tenth pairs for indexes 360 to 369.
            TimeUtils.addQuotes("It’s not about ideas. It’s about making ideas happen.", "Scott Belsky", quotes,
                    "Chase the vision, not the money. The money will end up following you.", "Tony Hsieh");
            // Same pick and format as every band. The author follows from a separate pick with the
            // same inputs.
            wise.setText(String.format(Locale.US, "\"%s\"", ((NameValue) TimeUtils.pickQuote(displayQuoteIndex, 10, quotes)).key));
            strAuthor = String.format(Locale.US, "- %s", ((NameValue) TimeUtils.pickQuote(displayQuoteIndex, 10, quotes)).value);
            author.setText(strAuthor);
        } else if (displayQuoteIndex >= 370 && displayQuoteIndex <= 379) {
            // Index 374 lands here. The bounds 370 and 379 are both inclusive.
            quotes.add(new NameValue("It takes twenty years to build a reputation. And five minutes to ruin it. If you think about that, you’ll do things differently.", "Warren Buffet"));
            quotes.add(new NameValue("Success in life comes when you simply refuse to give up, with goals so strong that obstacles, failure, and loss only act as motivation.", "Unknown"));
            quotes.add(new NameValue("Grind while they sleep. Learn while they party. Live like they dream.", "Unknown"));
            quotes.add(new NameValue("Whether one moves slowly or with speed, the one who is a seeker will be a finder.", "Rumi"));
            quotes.add(new NameValue("Work hard in silence. Let success make the noise.", "Unknown"));
            quotes.add(new NameValue("If you want to achieve greatness, stop asking for permission.", "Unknown"));
            quotes.add(new NameValue("You will never always be motivated. You have to learn to be disciplined.", "Unknown"));
            quotes.add(new NameValue("Don’t downgrade your dream just to fit your reality. Upgrade your conviction to match your destiny.", "Unknown"));
            // Completes the 370 to 379 group. The second pair in this call is long, but it still
            // counts as one entry.
            TimeUtils.addQuotes("Find out what you like doing best, and get someone to pay you for doing it.", "Katherine Whitehorn", quotes,
                    "Whenever you find yourself doubting how far you can go, just remember how far you have come. Remember everything you have faced, all the battles you have won, and all the fears you have overcome.", "Unknown");
            // Renders the chosen key for this band in quotes.
            wise.setText(String.format(Locale.US, "\"%s\"", ((NameValue) TimeUtils.pickQuote(displayQuoteIndex, 10, quotes)).key));
            strAuthor = String.format(Locale.US, "- %s", ((NameValue) TimeUtils.pickQuote(displayQuoteIndex, 10, quotes)).value);
            author.setText(strAuthor);
        } else if (displayQuoteIndex >= 380 && displayQuoteIndex <= 389) {
            // Index 388 chooses this band after the three earlier tests fail.
            quotes.add(new NameValue("Education is the most powerful weapon which you can use to change the world.", "Nelson Mandela"));
            quotes.add(new NameValue("Confidence comes not from always being right but from not fearing to be wrong.", "Peter T. Mcintyre"));
            quotes.add(new NameValue("Your personal growth is the only thing that matters. You own and write your story; no one else does. Believe in the unique step up the mountain.", "Brittany Burgunder"));
            quotes.add(new NameValue("Be a student as long as you still have something to learn, and this will mean all your life.", "Henry L. Doherty"));
            quotes.add(new NameValue("The miracle isn’t that I finished. The miracle is that I had the courage to start.", "John Bingham"));
            quotes.add(new NameValue("Adversity causes some men to break; others to break records.", "William Arthur Ward"));
            quotes.add(new NameValue("Skill is only developed by hours and hours of work.", "Usain Bolt"));
            quotes.add(new NameValue("There may be people that have more talent than you, but theres no excuse for anyone to work harder than you.", "Derek Jeter"));
            // Two pairs through addQuotes make up the rest of this band's ten entries.
            TimeUtils.addQuotes("Nobody who ever gave his best regretted it.", "George Halas", quotes,
                    "If it is important to you, you will find a way. If not, you’ll find an excuse.", "Unknown");
            // Same rendering. Any exception from pickQuote escapes this method uncaught.
            wise.setText(String.format(Locale.US, "\"%s\"", ((NameValue) TimeUtils.pickQuote(displayQuoteIndex, 10, quotes)).key));
            strAuthor = String.format(Locale.US, "- %s", ((NameValue) TimeUtils.pickQuote(displayQuoteIndex, 10, quotes)).value);
            author.setText(strAuthor);
        } else if (displayQuoteIndex >= 390 && displayQuoteIndex <= 399) {
            // Index 390 is the lower bound of the last band here. Values from 400 up belong to
            // showQuotes400To449.
            quotes.add(new NameValue("Continuous effort — not strength or intelligence — is the key to unlocking our potential.", "Liane Cardes"));
            quotes.add(new NameValue("If you don´t fall, how are you going to know what getting up feels like?", "Stephen Curry"));
            quotes.add(new NameValue("When you want to succeed as bad as you want to breathe, you will be successful.", "Unknown"));
            quotes.add(new NameValue("Hard work beats talent when talent doesn’t work hard.", "Tim Notke"));
            quotes.add(new NameValue("Talent is never enough. With few exceptions the best players are the hardest workers.", "Magic Johnson"));
            quotes.add(new NameValue("If you are afraid of failure, you don’t deserve to be successful.", "Charles Barkley"));
            quotes.add(new NameValue("The difference between the impossible and the possible lies in a person’s determination.", "Tommy Lasorda"));
            quotes.add(new NameValue("Make sure your worst enemy doesn’t live between your own two ears.", "Laird Hamilton"));
            // Completes the group for indexes 390 to 399.
            TimeUtils.addQuotes("Every champion was once a contender that refused to give up.", "Rocky Balboa", quotes,
                    "It only takes one person to make you happy and change your life: YOU.", "Charles Orlando");
            // The last rendering in this method. There is no fallback for unmatched indexes.
            wise.setText(String.format(Locale.US, "\"%s\"", ((NameValue) TimeUtils.pickQuote(displayQuoteIndex, 10, quotes)).key));
            strAuthor = String.format(Locale.US, "- %s", ((NameValue) TimeUtils.pickQuote(displayQuoteIndex, 10, quotes)).value);
            author.setText(strAuthor);
        }
    }

    /**
     * Covers indexes 400 through 449 in five bands of ten, following the same steps as the other
     * range methods. An index outside that range changes nothing, and a null index throws on
     * unboxing.
     */
    public static void showQuotes400To449(Integer displayQuoteIndex, TextView wise, TextView author) {
        String strAuthor;
        // A fresh local list on every call, filled by one band at most.
        ArrayList<NameValue> quotes = new ArrayList<>();
        // Index 406 passes both tests and builds this group. 399 is left to the previous method.
        if (displayQuoteIndex >= 400 && displayQuoteIndex <= 409) {
            quotes.add(new NameValue("You don’t have to be great to start. But you do have to start to be great.", "Zig Ziglar"));
            quotes.add(new NameValue("It’s hard to beat a person who never gives up.", "Unknown"));
            quotes.add(new NameValue("Obstacles don’t have to stop you. If you run into a wall, don’t turn around and give up. Figure out how to climb it, go through it, or work around it.", "Michael Jordan"));
            quotes.add(new NameValue("Keep your thoughts positive because your thoughts become your words. Keep your words positive because your words become your behavior. Keep your behavior positive because your behavior becomes your habits. Keep your habits positive because your habits become your values. Keep your values positive because your values become your destiny.", "Mahatma Gandhi"));
            quotes.add(new NameValue("Lovers don’t finally meet somewhere. They’re in each other all along.", "Rumi"));
            quotes.add(new NameValue("Never let anyone belittle your efforts to better yourself. Let them stand back or stand aside, but you move forward no matter who tries to stop you.", "Toni Sorenson"));
            quotes.add(new NameValue("When we are stuck in a rut we are being invited to grow and expand.", "Dana Arcuri"));
            quotes.add(new NameValue("Not feeling accepted can be a symptom of not accepting yourself. Don’t seek the attention of others. Find your own approval.", "Jerry Corsten"));
            // The second pair here mentions a number inside its text. It is part of the string and
            // has no effect on selection.
            TimeUtils.addQuotes("Shine with all you have. When someone tries to blow you out, just take their oxygen and burn brighter.", "Katelyn S. Irons", quotes,
                    "You are under no obligation to be the same person you were a year, month, or even 15 minutes ago. You have the right to grow. No apologies.", "Unknown");
            // Wraps the key in quotes. The author comes from a second pickQuote call below.
            wise.setText(String.format(Locale.US, "\"%s\"", ((NameValue) TimeUtils.pickQuote(displayQuoteIndex, 10, quotes)).key));
            strAuthor = String.format(Locale.US, "- %s", ((NameValue) TimeUtils.pickQuote(displayQuoteIndex, 10, quotes)).value);
            author.setText(strAuthor);
        } else if (displayQuoteIndex >= 410 && displayQuoteIndex <= 419) {
            // Index 412 selects this band after the 400 to 409 test fails.
            quotes.add(new NameValue("When you worry about what other people think of you, you give up the power to enjoy you. Your opinion of yourself is your key to happiness.", "Unknown"));
            quotes.add(new NameValue("Without self-awareness, no changes can be made.", "Melissa Heisler"));
            quotes.add(new NameValue("This year I only want to be around the people that love me, not the people that pretend they do.", "Unknown"));
            quotes.add(new NameValue("Remember to say thank you for being alive, remember to tell people you love them while they’re still alive.", "Unknown"));
            quotes.add(new NameValue("You shouldn’t expect anyone to give you a vision. A vision is not given, it’s created, by you.", "Innocent Mwatsikesimbe"));
            quotes.add(new NameValue("Don’t be afraid of challenges. Let them take you somewhere new.", "Sira Masetti"));
            quotes.add(new NameValue("Don’t wait for approval. Not everyone will understand your vision. You just need to believe in yourself, remain positive and go get it done.", "Unknown"));
            quotes.add(new NameValue("The best version of you is who you are when you’re completely natural and not trying to impress anyone else for any reason whatsoever.", "Unknown"));
            // Adds the ninth and tenth pairs for indexes 410 to 419.
            TimeUtils.addQuotes("Honesty is the first chapter in the book of wisdom.", "Thomas Jefferson", quotes,
                    "First step to success is to drop what we are not and accept who we are. Always be yourself.", "Joshua Okello");
            // Same pick and format as in every band.
            wise.setText(String.format(Locale.US, "\"%s\"", ((NameValue) TimeUtils.pickQuote(displayQuoteIndex, 10, quotes)).key));
            strAuthor = String.format(Locale.US, "- %s", ((NameValue) TimeUtils.pickQuote(displayQuoteIndex, 10, quotes)).value);
            author.setText(strAuthor);
        } else if (displayQuoteIndex >= 420 && displayQuoteIndex <= 429) {
            // Index 427 lands here. Bounds are inclusive, so 420 and 429 both choose this band.
            quotes.add(new NameValue("Self worth comes from loving yourself and not from what others may think of you.", "Karon Waddell"));
            quotes.add(new NameValue("No man will make a great leader who wants to do it all himself, or to get all the credit for doing it.", "Andrew Carnegie"));
            quotes.add(new NameValue("Don’t pollute your body by absorbing the negative energy around you.", "Unknown"));
            quotes.add(new NameValue("Love more. Care more. We may enjoy physical things, but they don’t satisfy the soul quite like love and care does.", "Unknown"));
            quotes.add(new NameValue("Train yourself to remain calm under all circumstances. Only in a state of tranquility can we find the way out of our predicaments.", "Jerry Corsten"));
            quotes.add(new NameValue("Be mindful of how you treat people. Be mindful of how you handle things. Be mindful of your intentions. Be. Mindful.", "Alex Elle"));
            quotes.add(new NameValue("Make your happiness and personal growth a priority in your life. The more you take care of yourself, the more you can take care of others.", "Unknown"));
            quotes.add(new NameValue("you can, you should, and if you’re brave enough to start, you will.", "Stephen King"));
            // Completes the group for indexes 420 to 429 with two pairs.
            TimeUtils.addQuotes("Keep your face to the sunshine and you cannot see a shadow.", "Helen Keller", quotes,
                    "You don’t manifest dreams without taking chances.", "Stephen Richards");
            // Renders the chosen key in quotes using a fixed locale.
            wise.setText(String.format(Locale.US, "\"%s\"", ((NameValue) TimeUtils.pickQuote(displayQuoteIndex, 10, quotes)).key));
            strAuthor = String.format(Locale.US, "- %s", ((NameValue) TimeUtils.pickQuote(displayQuoteIndex, 10, quotes)).value);
            author.setText(strAuthor);
        } else if (displayQuoteIndex >= 430 && displayQuoteIndex <= 439) {
            // Index 435 chooses this band after the three earlier tests fail.
            quotes.add(new NameValue("There are two ways of spreading light: to be the candle, or the mirror that reflects it.", "Edith Wharton"));
            quotes.add(new NameValue("Optimism is a happiness magnet. If you stay positive, good things and good people will be drawn to you.", "Mary Lou Retton"));
            quotes.add(new NameValue("Once you replace negative thoughts with positive ones, you’ll start having positive results.", "Willie Nelson"));
            quotes.add(new NameValue("Have faith in the universe and its capability to lead you to the path of abundance.", "Stephen Richards"));
            quotes.add(new NameValue("Always dream and shoot higher than you know you can do. Do not bother just to be better than your contemporaries or predecessors. Try to be better than yourself.", "William Faulkner"));
            quotes.add(new NameValue("Yesterday is not ours to recover, but tomorrow is ours to win or lose.", "Lyndon B. Johnson"));
            quotes.add(new NameValue("Stay positive, all other choices are pointless punishments to your psyche.", "Joe Peterson"));
            quotes.add(new NameValue("We can complain because rose bushes have thorns, or rejoice because thorns have roses.", "Alphonse Karr"));
            // The final two pairs for indexes 430 to 439 come through addQuotes.
            TimeUtils.addQuotes("There’s enough of everything to go around for everybody but not without awareness and positive beliefs about abundance.", "Mayra Mejia", quotes,
                    "Pessimism leads to weakness, optimism to power.", "William James");
            // Same rendering steps. The author text is computed independently of this line.
            wise.setText(String.format(Locale.US, "\"%s\"", ((NameValue) TimeUtils.pickQuote(displayQuoteIndex, 10, quotes)).key));
            strAuthor = String.format(Locale.US, "- %s", ((NameValue) TimeUtils.pickQuote(displayQuoteIndex, 10, quotes)).value);
            author.setText(strAuthor);
        } else if (displayQuoteIndex >= 440 && displayQuoteIndex <= 449) {
            // Index 449 is the highest value any of these methods handles and falls in this band.
            // Anything above it leaves the views unchanged.
            quotes.add(new NameValue("Hate. It has caused a lot of problems in this world but has not solved one yet.", "Maya Angelou"));
            quotes.add(new NameValue("Positive thinking will let you do everything better than negative thinking will.", "Zig Ziglar"));
            quotes.add(new NameValue("If you are positive, you’ll see opportunities instead of obstacles.", "Widad Akrawi"));
            quotes.add(new NameValue("Too many people overvalue what they are not and undervalue what they are.", "Malcolm Forbes"));
            quotes.add(new NameValue("Our own self-esteem is something we can actually twist in whatever way we want.", "Stephen Richards"));
            quotes.add(new NameValue("Daily ripples of excellence -over time- become a tsunami of success.", "Robin S. Sharma"));
            quotes.add(new NameValue("You are never too old to set another goal or to dream a new dream.", "C.S. Lewis"));
            quotes.add(new NameValue("No matter who you are, no matter what you did, no matter where you’ve come from, you can always change, become a better version of yourself.", "Madonna"));
            // Completes the last group of ten in the file.
            TimeUtils.addQuotes("Do not feel lonely, the entire universe is inside you.", "Rumi", quotes,
                    "I knew that if I failed I wouldn’t regret that. But I would regret not trying.", "Jeff Bezos");
            // The final quote rendering. Once the chain ends, the method returns with no output
            // for unmatched indexes.
            wise.setText(String.format(Locale.US, "\"%s\"", ((NameValue) TimeUtils.pickQuote(displayQuoteIndex, 10, quotes)).key));
            strAuthor = String.format(Locale.US, "- %s", ((NameValue) TimeUtils.pickQuote(displayQuoteIndex, 10, quotes)).value);
            author.setText(strAuthor);
        }
    }

    /**
     * Writes the bitmap to alarm_bg.jpg in the app-private AlarmWallpaper directory and replaces
     * any earlier file. Failures reach the user only as a toast or a printed stack trace, and the
     * caller gets no return value. setFragmentBackground never reads this file. It loads only the
     * stopwatch file or an asset.
     */
    public static void saveAlarmWallpaper(final Context mContext, Bitmap bitmap) {
        //Saving the image to a file
        File directory = mContext.getDir("AlarmWallpaper", Context.MODE_PRIVATE);
        // Create the directory
        if (!directory.exists()) {
            // getDir already creates the directory when it is missing, so this branch runs only if
            // that creation did not happen. mkdirs returns false when it cannot create the path,
            // and the method then stops before any file is opened.
            if (!directory.mkdirs()) {
                // Toast.makeText needs a thread with a Looper, so calling this method from a
                // background thread throws here on the error path.
                Toast.makeText(mContext, "Error occurred! Unable to set background from photo library. Please try again!", Toast.LENGTH_LONG).show();
                // Returning here means no stream is opened, so no alarm wallpaper is written.
                return;
            }
        }
        // The fixed file name means each save overwrites the previous wallpaper, so at most one
        // alarm background file exists.
        File mypath = new File(directory, "alarm_bg.jpg");
        // Try-with-resources closes the stream on every path, including when compress throws.
        // Opening the stream creates the file if it is missing.
        try (FileOutputStream fos = new FileOutputStream(mypath)) {
            // Opening the stream truncates an existing file before compress runs. A null bitmap
            // therefore throws inside the try after the truncation, which leaves a zero-byte
            // alarm_bg.jpg, and the error is only printed. JPEG has no alpha channel, so
            // transparency in the bitmap is not kept. Quality 85 on the 0 to 100 scale gives a
            // smaller file than 100 at some loss of detail.
            // Use the compress method on the BitMap object to write image to the OutputStream
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);
            // Flush runs only when compress returns normally; the try closes the stream either way.
            fos.flush();
        } catch (Exception e) {
            // Any exception is caught here and only printed, whether it is an IOException from
            // opening the file or a runtime failure from compress. Unlike the mkdirs failure
            // above, this path shows no toast.
            e.printStackTrace();
        }
    }

    /**
     * Sets the DrawerLayout background from either a bundled asset or the saved stopwatch
     * wallpaper. A missing or undecodable source leaves the current background unchanged, except
     * in the asset case described below.
     */
    public static void setFragmentBackground(final Context mContext, final DrawerLayout layMain, boolean LoadFromAssets, String assetPath) {
        // When true, the asset path is used and the saved file is ignored. When false, assetPath
        // is ignored and only the stopwatch wallpaper file is tried.
        if (LoadFromAssets) {
            // A null or empty path skips the asset branch entirely and leaves the background as it
            // was.
            if (assetPath != null && assetPath.length() > 0) {
                try {
                    // AssetManager.open throws IOException when no asset has that path, which
                    // jumps straight to the toast below.
                    InputStream is = mContext.getAssets().open(assetPath);
                    // If createFromStream returns null because the data could not be decoded,
                    // setBackground(null) removes the current background. The null second argument
                    // gives the drawable no source name.
                    layMain.setBackground(Drawable.createFromStream(is, null));
                    // The stream is closed only after decoding has finished reading from it.
                    is.close();
                } catch (IOException e) {
                    // Shows a generic toast for any IOException on the asset path. Like the other
                    // toasts, it needs a thread with a Looper.
                    Toast.makeText(mContext, "setBackground Error!!!", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        } else {
            // Uses the same directory and file name that saveStopwatchWallpaper writes, so this
            // branch shows whatever image was saved there last. getDir may create an empty
            // directory here, and the exists check below then fails.
            File directory = mContext.getDir("StopwatchTimerWallpaper", Context.MODE_PRIVATE);
            File mypath = new File(directory, "background_swt.jpg");
            // If no file exists, for example before the first save, the background is left
            // unchanged.
            if (mypath.exists()) {
                // The whole file is decoded at full size on the calling thread. decodeFile returns
                // null for a file it cannot decode, such as a zero-byte file left by a failed
                // save.
                Bitmap myBitmap = BitmapFactory.decodeFile(mypath.getAbsolutePath());
                // A null bitmap skips the update, so an unreadable file leaves the current
                // background in place instead of clearing it.
                if (myBitmap != null) {
                    // Passing Resources lets the drawable scale the bitmap for the display density
                    // rather than treating its pixels as unscaled.
                    BitmapDrawable d = new BitmapDrawable(mContext.getResources(), myBitmap);
                    layMain.setBackground(d);
                }
            }
        }
    }

    /**
     * Writes the bitmap to background_swt.jpg in the app-private StopwatchTimerWallpaper
     * directory, the file setFragmentBackground reads when LoadFromAssets is false. The steps
     * match saveAlarmWallpaper; only the directory and file name differ.
     */
    public static void saveStopwatchWallpaper(final Context mContext, Bitmap bitmap) {
        //Saving the image to a file
        File directory = mContext.getDir("StopwatchTimerWallpaper", Context.MODE_PRIVATE);
        // Create the directory
        if (!directory.exists()) {
            // getDir normally creates the directory already. If it is still missing and mkdirs
            // cannot create it, the method stops before writing.
            if (!directory.mkdirs()) {
                // The toast is the only signal of this failure and needs a thread with a Looper.
                Toast.makeText(mContext, "Error occurred! Unable to set background from photo library. Please try again!", Toast.LENGTH_LONG).show();
                // Returning here leaves any earlier background_swt.jpg untouched, so
                // setFragmentBackground keeps showing the previous image.
                return;
            }
        }
        // A fixed name, so each save overwrites the single stopwatch wallpaper file.
        File mypath = new File(directory, "background_swt.jpg");
        // The stream is closed on every path by try-with-resources, whether compress returns
        // normally or throws.
        try (FileOutputStream fos = new FileOutputStream(mypath)) {
            // Opening truncates any existing background_swt.jpg. If compress then throws, for
            // example on a null bitmap, a zero-byte file remains, and setFragmentBackground will
            // find it but fail to decode it.
            // Use the compress method on the BitMap object to write image to the OutputStream
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);
            // Runs only after compress returns normally. A throw from compress skips it and goes
            // to the catch below.
            fos.flush();
        } catch (Exception e) {
            // Failures here are printed and produce no toast, so the caller cannot tell that the
            // save did not complete.
            e.printStackTrace();
        }
    }
}
