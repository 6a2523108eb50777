/*
 * Holds the game's shared state as static fields: screen size, level id strings, scene and quest
 * text tables, fonts, draw anchors and images. Every member is static, so all code that reads or
 * writes these fields sees the same values. The static block fills the quest and skill tables when
 * the class loads. loadImages fills the four frame and bar images on demand. Fonts, anchors,
 * screen size and the tile, effect and actor arrays stay at their defaults until other code
 * assigns them.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

        public final class GameResources {
            public static int screenWidth, screenHeight;
            public static boolean itemUsed = false;

            /**
             * Entries are strings and are not in numeric order, so an index is not the level
             * value: index 2 holds "10", and "9" and "99" sit between "74" and "80". The array has
             * 42 entries.
             */
            public static String[] s_strLevels = new String[] { "0", "1", "10", "11", "12", "2", "20", "21", "22", "23", "3", "30", "31", "32", "4", "40", "41", "42", "43", "44", "50", "51", "52", "53", "60", "61", "62", "63", "64", "65", "70", "71", "72", "73", "74", "9", "99", "80", "81", "82", "83", "84" };
            /**
             * Anchor of the speaker's name in dialogue; 0 draws it as TOP | LEFT.
             */
            public static int nameAnchor = 0; public static String[] effectImagePaths;
            public static String[] actorImagePaths;
            /**
             * These four images start null and are set by loadImages.
             */
            public static Image frame0Image;
            public static Image frame1Image;
            public static Image frame2Image;
            public static Image magicBarImage;
            /**
             * None of these arrays is filled in this class, and loadImages does not set them.
             * Reading an element before other code assigns the array throws NullPointerException.
             */
            public static Image[] tileImages;
            public static Image[] effectImages;
            public static Image[] actorImages;
            /**  Cut Scene */
            public static boolean started = true;
            /**
             * storyTexts has four rows, so only 0 to 3 name a row.
             */
            public static int progress = 0;
            /**
             * Each scene row has three strings: "t", "1" and then the text. progress starts at 0,
             * the first row.
             */
            public static String[][] storyTexts = new String[][] { { "t", "1", "VH game modder smod wap wapgames.example.....1 wap game update hang ngay." },
            { "t", "1", "Các tòa nhà trong sóng dữ dội của chiến đấu, đấu tranh để tấn công một cái gai ma quỷ, ma quỷ mình bị thương, bất tỉnh. Tôi không biết bao lâu sau khi ông tỉnh dậy ... yo ..." },
            { "t", "1", "Yu thanh kiếm sẽ cắt giảm một nửa zombie, các thị trưởng chuyển thành khói thải vào không khí. Thị trưởng: \". Cảm ơn bạn, miễn phí với chúng tôi\" Minh nói: \"... ... như thế nào đi này?\" Thị trưởng: \"Các cư dân của thị trấn đã được tạo ra sự hỗn loạn trong chiến tranh giết người vô tội là không phải lang thang của tôi phân tán, với một loại ma thuật tà ác, chúng ta có thể thu thập trong quá trình hình thành ngày và người lớn, và những người bình thường không có khác nhau, nhưng nó sẽ trở thành một bộ xương vào ban đêm, mất ý thức, chỉ có thể đi lang thang, tấn công tất cả các đời sống \"Yu:\". Tôi chưa bao giờ nghĩ , sự lan rộng chiến tranh, mang lại hậu quả bi thảm như thế \"thị trưởng\". Farewell, người lạ \"." },
            { "t", "1", "Bạn có tệ nạn mại dâm" } };

            /**
             * Both fonts stay null and both heights stay 0 until assigned elsewhere.
             */
            public static Font smallFont;
            public static Font largeFont;

            public static int smallFontHeight;
            public static int largeFontHeight;
            public static int anchorTopLeft;
            public static int anchorTopRight;
        /** Graphics anchors, set by GameScreen. */
            public static int anchorTopCenter, anchorBottomLeft, anchorBottomRight, anchorBaselineLeft, anchorBaselineRight, anchorBaselineCenter, anchorCenter;

            /**
             * -1 is not a row index in questTexts, so it must be replaced by 0 to 18 before it is
             * used to index that table.
             */
            public static int currentQuest = -1;
            /** Quess */
            public static String[][] questTexts;
            public static String[][] skillTexts;

            static {
                // Row i starts with the string form of i, for ids 0 to 18. Rows 0 to 12 have three
                // strings, but rows 13 to 18 have only two, so reading index 2 of those rows
                // throws ArrayIndexOutOfBoundsException. Some rows have an empty second or third
                // string.
                questTexts = new String[][] {
                { "0", "Điều tra về làng", "Tôi tỉnh dậy trên bãi biển, quên mình là ai, chỉ trong khoảng cách một làng, yêu cầu họ." },
                { "1", "", "Tôi có một câu hỏi cho người đứng đầu làng để hỏi anh ta, sau đó bạn đang ra chào đón." },
                { "2", "Giết thủ lĩnh thổ phỉ", "Hãy để tôi lấy lại của người đứng đầu ngôi làng của bọn cướp lưu động, và điểm mạnh của họ về phía bắc trong làng." },
                { "3", "Đối thoại với nhà vua của giải trí", "Wang nhàn rỗi không có vẻ như tôi, nhưng người đứng đầu làng cho biết rằng ông là người da đen đưa đón Ridge Road, quen thuộc nhất ... ..." },
                { "4", "Với một lá thư cho Đạo của Yao", "Wang nhàn rỗi gió Hãy để tôi mang lá thư này cho các thị trấn của Peach Yao" },
                { "5", "Khảo sát Breeze Town", "Tao Yao hiệu suất là rất kỳ lạ, kỳ lạ khoe phải có một cái gì đó trong thành phố, tốt nhất nhìn xung quanh" },
                { "6", "Thị trưởng giết Skull", "" },
                { "7", "Hành quân đến Chang các", "" },
                { "8", "", "Nơi này có năm đỉnh núi, được có bất kỳ quy tắc để tuân theo" },
                { "9", "Điều tra các làng bí ẩn", "Sau khi vòng tròn được chia, thực sự đã có một ngôi làng! Tôi phải hỏi tình hình và tìm cách để Trường An" },
                { "10", "Wicked King bị ám sát", "Wicked vi phạm luật pháp để sử dụng mảng của tôi, bao quanh làng, chỉ để giết nhà vua có thể giúp bạn tiết kiệm Wicked" },
                { "11", "Weng đối thoại với các tre màu đen", "Tre đen được cho là sống ở miền Bắc Chang Yung" },
                { "12", "Nhận được độc Jin Chan", "Miêu Jin Chan tâm thần là thiêng liêng, một số bí mật ẩn giấu trong nơi thánh" },
                { "13", "Thông qua các sa mạc" },
                { "14", "Tìm kiếm các cung điện ngầm" },
                { "15", "Lin đánh bại Magic" },
                { "16", "Tuân thủ các hướng dẫn của những âm thanh huyền bí" },
                { "17", "Thách thức chính mình" },
                { "18", "Beat ma qu\u1ef7" } };
                // There are three rows of three strings each. The first string is "1", "1" and
                // then "0", so the first column does not match the row index.
                skillTexts = new String[][] { { "1", "Cắt ngọn lửa", "Fire thiệt hại, có thể thiệt hại dòng kẻ thù" },
                { "1", "Yan ác chiến thuật", "Kẻ thù trên mặt trước của dãy hình quạt thiệt hại" },
                { "0", "Kiểm tra thủ thuật", "Kẻ thù trên mặt trước của dãy hình quạt thiệt hại" } };
            }

            /**
             * Each image is loaded only while its field is null, so calling this again skips
             * images that are already loaded. If a load leaves its field null, a later call tries
             * that image again.
             */
            public static final void loadImages() {
                if (frame0Image == null) {
                    frame0Image = DrawUtil.loadImage("frame0");
                }
                if (frame1Image == null) {
                    frame1Image = DrawUtil.loadImage("frame1");
                }
                if (frame2Image == null) {
                    frame2Image = DrawUtil.loadImage("frame2");
                }
                if (magicBarImage == null) {
                    magicBarImage = DrawUtil.loadImage("magicbar");
                }
            }
        }
