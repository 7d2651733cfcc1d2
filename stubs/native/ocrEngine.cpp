// Stand-in for the app's own native OCR engine, which no package serves: Otsu binarisation
// (OpenCV), recognition (Tesseract) and word correction against /usr/share/dict/words.
#include <jni.h>
#include <opencv2/imgproc.hpp>
#include <tesseract/baseapi.h>
#include <algorithm>
#include <cctype>
#include <fstream>
#include <memory>
#include <sstream>
#include <string>
#include <unordered_set>
#include <vector>

namespace {

struct Dict {
    std::unordered_set<std::string> all;
    std::vector<std::vector<std::string>> byLen;
};

std::string lower(std::string s) {
    for (char &c : s) c = (char)std::tolower((unsigned char)c);
    return s;
}

const Dict &dict() {
    static const Dict d = [] {
        Dict d;
        std::ifstream in("/usr/share/dict/words");
        std::string w;
        while (std::getline(in, w)) {
            if (w.empty()) continue;
            w = lower(w);
            if (!d.all.insert(w).second) continue;
            if (d.byLen.size() <= w.size()) d.byLen.resize(w.size() + 1);
            d.byLen[w.size()].push_back(w);
        }
        return d;
    }();
    return d;
}

// Levenshtein distance, giving up (returning > limit) once every entry of a row exceeds limit.
int editDistance(const std::string &a, const std::string &b, int limit) {
    std::vector<int> prev(b.size() + 1), cur(b.size() + 1);
    for (size_t j = 0; j <= b.size(); ++j) prev[j] = (int)j;
    for (size_t i = 1; i <= a.size(); ++i) {
        cur[0] = (int)i;
        int rowMin = cur[0];
        for (size_t j = 1; j <= b.size(); ++j) {
            cur[j] = std::min({prev[j] + 1, cur[j - 1] + 1, prev[j - 1] + (a[i - 1] != b[j - 1])});
            rowMin = std::min(rowMin, cur[j]);
        }
        if (rowMin > limit) return limit + 1;
        std::swap(prev, cur);
    }
    return prev[b.size()];
}

// Replaces the alphabetic core of a word by its nearest dictionary word; punctuation around it stays.
std::string correct(const std::string &word, int &dist) {
    dist = 0;
    size_t s = 0, e = word.size();
    while (s < e && !std::isalnum((unsigned char)word[s])) ++s;
    while (e > s && !std::isalnum((unsigned char)word[e - 1])) --e;
    std::string core = word.substr(s, e - s);
    const Dict &d = dict();
    if (core.empty() || d.all.empty()) return word;
    for (char c : core)
        if (std::isdigit((unsigned char)c)) return word;
    std::string lc = lower(core);
    if (d.all.count(lc)) return word;

    int best = (int)lc.size() + 1;
    const std::string *bestWord = nullptr;
    for (int delta = 0; delta < best; ++delta) {
        for (int sign : {-1, 1}) {
            if (delta == 0 && sign == 1) continue;
            long len = (long)lc.size() + sign * delta;
            if (delta >= best || len < 1 || len >= (long)d.byLen.size()) continue;
            for (const std::string &cand : d.byLen[len]) {
                int dd = editDistance(lc, cand, best - 1);
                if (dd < best) { best = dd; bestWord = &cand; }
            }
        }
    }
    if (!bestWord) return word;
    std::string fixed = *bestWord;
    if (std::isupper((unsigned char)core[0])) fixed[0] = (char)std::toupper((unsigned char)fixed[0]);
    dist = best;
    return word.substr(0, s) + fixed + word.substr(e);
}

// Java callbacks return false when they threw; the native side then returns at once so the
// exception reaches the Java caller.
bool callInt(JNIEnv *env, jobject thiz, const char *name, int v) {
    jclass cls = env->GetObjectClass(thiz);
    jmethodID mid = env->GetMethodID(cls, name, "(I)V");
    env->DeleteLocalRef(cls);
    if (mid) env->CallVoidMethod(thiz, mid, v);
    return !env->ExceptionCheck();
}

bool setOutText(JNIEnv *env, jobject thiz, jmethodID mid, const std::string &s) {
    jstring js = env->NewStringUTF(s.c_str());
    jobject r = env->CallObjectMethod(thiz, mid, js);
    if (r) env->DeleteLocalRef(r);
    env->DeleteLocalRef(js);
    return !env->ExceptionCheck();
}

cv::Mat toRgba(const cv::Mat &in) {
    cv::Mat rgba;
    if (in.channels() == 4) rgba = in;
    else if (in.channels() == 3) cv::cvtColor(in, rgba, cv::COLOR_RGB2RGBA);
    else cv::cvtColor(in, rgba, cv::COLOR_GRAY2RGBA);
    return rgba;
}

cv::Mat binarise(const cv::Mat &rgba) {
    cv::Mat grey, bin;
    cv::cvtColor(rgba, grey, cv::COLOR_RGBA2GRAY);
    cv::threshold(grey, bin, 0, 255, cv::THRESH_BINARY | cv::THRESH_OTSU);
    return bin;
}

} // namespace

extern "C" {

JNIEXPORT jint JNICALL Java_com_taltetra_scanscribe_PerformOcr_tessBinPerform(
    JNIEnv *env, jobject thiz, jlong inputImage, jlong outputImage, jboolean, jint, jint) {
    if (!callInt(env, thiz, "setProgressNative", 15)) return -1;
    cv::Mat bin = binarise(toRgba(*(cv::Mat *)inputImage));
    cv::cvtColor(bin, *(cv::Mat *)outputImage, cv::COLOR_GRAY2RGBA);
    callInt(env, thiz, "setProgressNative", 50);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_taltetra_scanscribe_PerformOcr_performTess(
    JNIEnv *env, jobject thiz, jstring result, jint, jobjectArray editDistance, jobjectArray outputText) {
    const char *chars = env->GetStringUTFChars(result, nullptr);
    std::istringstream in(chars ? chars : "");
    if (chars) env->ReleaseStringUTFChars(result, chars);

    jintArray dists = (jintArray)env->GetObjectArrayElement(editDistance, 0);
    jobjectArray texts = (jobjectArray)env->GetObjectArrayElement(outputText, 0);
    int cap = std::min({2500, (int)env->GetArrayLength(dists), (int)env->GetArrayLength(texts)});
    std::vector<jint> ds(cap, 0);
    int n = 0;
    std::string w;
    while (n < cap && in >> w) {
        int d;
        jstring js = env->NewStringUTF(correct(w, d).c_str());
        env->SetObjectArrayElement(texts, n, js);
        env->DeleteLocalRef(js);
        ds[n++] = d;
    }
    jstring empty = env->NewStringUTF("");
    for (int i = n; i < cap; ++i) env->SetObjectArrayElement(texts, i, empty);
    env->DeleteLocalRef(empty);
    env->SetIntArrayRegion(dists, 0, cap, ds.data());
    env->DeleteLocalRef(dists);
    env->DeleteLocalRef(texts);

    if (callInt(env, thiz, "setProgressNative", 90)) callInt(env, thiz, "setProgressNative", 100);
    return n;
}

JNIEXPORT jint JNICALL Java_com_taltetra_scanscribe_ResActivity_perform(
    JNIEnv *env, jobject thiz, jlong inImage, jlongArray m, jboolean, jint, jint, jboolean) {
    if (!callInt(env, thiz, "setProgressNative", 15)) return -1;
    cv::Mat rgba = toRgba(*(cv::Mat *)inImage);
    cv::Mat bin = binarise(rgba);
    if (!callInt(env, thiz, "setProgressNative", 40)) return -1;

    tesseract::TessBaseAPI api;
    std::unique_ptr<tesseract::ResultIterator> it;
    if (api.Init(nullptr, "eng") == 0) {
        api.SetImage(bin.data, bin.cols, bin.rows, 1, (int)bin.step);
        api.SetSourceResolution(300);
        if (api.Recognize(nullptr) == 0) it.reset(api.GetIterator());
    }
    if (!callInt(env, thiz, "setProgressNative", 70)) return -1;

    jclass cls = env->GetObjectClass(thiz);
    jmethodID outText = env->GetMethodID(cls, "setOutText", "(Ljava/lang/String;)Ljava/lang/String;");
    jmethodID setImage = env->GetMethodID(cls, "setImage", "(I)V");
    jmethodID highlight = env->GetMethodID(cls, "textHighlight", "(I)V");
    env->DeleteLocalRef(cls);
    if (!outText || !setImage || !highlight || !setOutText(env, thiz, outText, "")) return -1;

    int maxWords = std::min(1000, (int)env->GetArrayLength(m));
    std::vector<jlong> addrs(maxWords);
    env->GetLongArrayRegion(m, 0, maxWords, addrs.data());
    cv::Rect page(0, 0, rgba.cols, rgba.rows);
    int k = 0;
    bool lineHasWord = false;
    if (it) {
        do {
            std::unique_ptr<char[]> txt(it->GetUTF8Text(tesseract::RIL_WORD));
            std::string word = txt ? txt.get() : "";
            word.erase(0, word.find_first_not_of(" \t\r\n"));
            word.erase(word.find_last_not_of(" \t\r\n") + 1);
            bool endOfLine = it->IsAtFinalElement(tesseract::RIL_TEXTLINE, tesseract::RIL_WORD);
            if (!word.empty()) {
                int l, t, r, b;
                it->BoundingBox(tesseract::RIL_WORD, &l, &t, &r, &b);
                cv::Rect box = cv::Rect(l, t, r - l, b - t) & page;
                if (box.area() > 0) rgba(box).copyTo(*(cv::Mat *)addrs[k]);
                env->CallVoidMethod(thiz, setImage, k);
                if (env->ExceptionCheck()) return -1;
                int d;
                if (!setOutText(env, thiz, outText, correct(word, d))) return -1;
                env->CallVoidMethod(thiz, highlight, d);
                if (env->ExceptionCheck()) return -1;
                lineHasWord = true;
                ++k;
            }
            if (endOfLine && lineHasWord) {
                if (!setOutText(env, thiz, outText, "\n")) return -1;
                lineHasWord = false;
            }
        } while (k < maxWords && it->Next(tesseract::RIL_WORD));
    }
    callInt(env, thiz, "setProgressNative", 100);
    return k == 0 ? 1 : 0;
}

} // extern "C"
