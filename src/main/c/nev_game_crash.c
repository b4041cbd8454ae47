/*
 * nev_game_crash: records where the game crashed. arm(site) installs handlers for the fatal
 * signals; on one, while consent is given, a 200-byte site record (the layout GameDumpFile.read
 * parses) is written to the site path, then the previous handling is restored and the signal
 * takes its course. prepareThread gives the calling thread an alternate signal stack, so a stack
 * overflow can still be recorded.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <dlfcn.h>
#include <fcntl.h>
#include <signal.h>
#include <stdatomic.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <sys/syscall.h>
#include <time.h>
#include <ucontext.h>
#include <unistd.h>

#if defined(__aarch64__)
#define RECORD_MAGIC 0x3256434Eu
#elif defined(__x86_64__)
#define RECORD_MAGIC 0x3156434Eu
#else
#error "nev_game_crash supports arm64-v8a and x86_64"
#endif

static const int SIGNALS[] = {SIGSEGV, SIGBUS, SIGILL, SIGFPE, SIGABRT, SIGTRAP};
#define SIGNAL_COUNT (sizeof(SIGNALS) / sizeof(SIGNALS[0]))

static char site[4096];
static struct sigaction previous[SIGNAL_COUNT];
static atomic_int consent;
static atomic_int armed;
static atomic_int written;

static void put32(unsigned char *out, uint32_t value) {
    for (int index = 0; index < 4; index++) out[index] = (unsigned char) (value >> (8 * index));
}

static void put64(unsigned char *out, uint64_t value) {
    for (int index = 0; index < 8; index++) out[index] = (unsigned char) (value >> (8 * index));
}

/* One frame: the library's file name (80 bytes, NUL-padded) and the offset of pc inside it. */
static void frame(unsigned char *out, uintptr_t pc) {
    Dl_info info;
    memset(out, 0, 88);
    if (pc == 0 || dladdr((void *) pc, &info) == 0 || info.dli_fname == NULL) return;
    const char *name = strrchr(info.dli_fname, '/');
    name = name == NULL ? info.dli_fname : name + 1;
    size_t length = strlen(name);
    memcpy(out, name, length < 80 ? length : 80);
    put64(out + 80, (uint64_t) (pc - (uintptr_t) info.dli_fbase));
}

static void record(int signal, siginfo_t *info, void *context) {
    unsigned char out[200];
    struct timespec now;
    ucontext_t *uc = (ucontext_t *) context;
    uintptr_t pc = 0, caller = 0;
#if defined(__aarch64__)
    pc = (uintptr_t) uc->uc_mcontext.pc;
    caller = (uintptr_t) uc->uc_mcontext.regs[30];
#else
    pc = (uintptr_t) uc->uc_mcontext.gregs[REG_RIP];
    /* The return address a frame-pointer frame keeps above its saved frame pointer. */
    uintptr_t *frame_pointer = (uintptr_t *) uc->uc_mcontext.gregs[REG_RBP];
    if (frame_pointer != NULL && ((uintptr_t) frame_pointer & 7) == 0
            && (uintptr_t) frame_pointer > (uintptr_t) uc->uc_mcontext.gregs[REG_RSP]) {
        caller = frame_pointer[1];
    }
#endif
    clock_gettime(CLOCK_REALTIME, &now);
    put32(out, RECORD_MAGIC);
    put32(out + 4, (uint32_t) signal);
    put32(out + 8, (uint32_t) info->si_code);
    put32(out + 12, (uint32_t) syscall(SYS_gettid));
    put64(out + 16, (uint64_t) now.tv_sec * 1000u + (uint64_t) (now.tv_nsec / 1000000));
    frame(out + 24, pc);
    frame(out + 112, caller);
    int file = open(site, O_WRONLY | O_CREAT | O_TRUNC | O_CLOEXEC, 0600);
    if (file < 0) return;
    size_t done = 0;
    while (done < sizeof(out)) {
        ssize_t count = write(file, out + done, sizeof(out) - done);
        if (count <= 0) break;
        done += (size_t) count;
    }
    fsync(file);
    close(file);
}

static void handler(int signal, siginfo_t *info, void *context) {
    int expected = 0;
    if (atomic_load(&consent) && atomic_compare_exchange_strong(&written, &expected, 1)) {
        record(signal, info, context);
    }
    /* The previous handling comes back; a fault re-runs its instruction, a sent signal is sent again. */
    for (size_t index = 0; index < SIGNAL_COUNT; index++) {
        if (SIGNALS[index] == signal) sigaction(signal, &previous[index], NULL);
    }
    if (info->si_code <= 0) raise(signal);
}

JNIEXPORT jboolean JNICALL Java_com_welvifen_ru_GameDumps_arm(JNIEnv *env, jclass type, jstring path) {
    (void) type;
    const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
    if (chars == NULL) return JNI_FALSE;
    size_t length = strlen(chars);
    if (length == 0 || length >= sizeof(site) || atomic_load(&armed)) {
        (*env)->ReleaseStringUTFChars(env, path, chars);
        return JNI_FALSE;
    }
    memcpy(site, chars, length + 1);
    (*env)->ReleaseStringUTFChars(env, path, chars);
    struct sigaction action;
    memset(&action, 0, sizeof(action));
    action.sa_sigaction = handler;
    action.sa_flags = SA_SIGINFO | SA_ONSTACK;
    sigemptyset(&action.sa_mask);
    for (size_t index = 0; index < SIGNAL_COUNT; index++) {
        if (sigaction(SIGNALS[index], &action, &previous[index]) != 0) return JNI_FALSE;
    }
    atomic_store(&armed, 1);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_welvifen_ru_GameDumps_prepareThread(JNIEnv *env, jclass type) {
    (void) env;
    (void) type;
    stack_t current;
    if (sigaltstack(NULL, &current) == 0 && !(current.ss_flags & SS_DISABLE)) return;
    stack_t stack;
    stack.ss_size = 64 * 1024;
    stack.ss_sp = malloc(stack.ss_size);
    stack.ss_flags = 0;
    if (stack.ss_sp != NULL && sigaltstack(&stack, NULL) != 0) free(stack.ss_sp);
}

JNIEXPORT void JNICALL Java_com_welvifen_ru_GameDumps_allow(JNIEnv *env, jclass type, jboolean value) {
    (void) env;
    (void) type;
    atomic_store(&consent, value ? 1 : 0);
}
